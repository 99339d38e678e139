KVCONNEP	; Stand-in: filing of received KV-Connect mails into the patient record
	Q
TGABLAGE(U,ID,K,P,EIO)	; queue the sent mail ID (of KIM with K=1) for filing (the practice files it from ^MAILQ("TG")), with P and workplace EIO
	S:$D(@$$GL^KVCONNER($G(K))@("SENT",ID)) ^MAILQ("TG",ID)=$H_"^"_$G(K)_"^"_$G(P)_"^"_$G(EIO)
	Q
getBrScheinNr(ID)	; the case (Schein) number noted at eArztbrief mail ID of the KIM outbox or sent folder
	Q $G(^KIMMAIL("SENT",ID,"schein"),$G(^KIMMAIL("OUBX",ID,"schein")))
EABRPROV(FID,U,P,AKZ,UA,TITLE,DAT,GLO,DKZ,X,SUBJ,ADD,CC,MDN)	; the eArztbrief <evaext>/PROG/EJC/eabr/FID/FID.pdf as a new KIM outbox mail; "0 mailId" or "1 message"
	N ID,D,F S F=$$EVAEXT^TICURL1()_"/PROG/EJC/eabr/"_FID_"/"_FID_".pdf" Q:$ZSEARCH(F)="" "1 Die Datei "_F_" fehlt"
	S ID=$$MAILID^UTIL1(U),D=$$createEnrDir^KIMAM(U,ID) Q:+D D
	ZSYSTEM "cp '"_F_"' '"_$P(D," ",2,99)_"/'" Q:$ZSYSTEM "1 Die Datei "_F_" konnte nicht kopiert werden"
	S ^KIMMAIL("OUBX",ID)="",^KIMMAIL("OUBX")=$G(^KIMMAIL("OUBX"))+1,^KIMMAIL("OUBX",ID,"type")="eArztbrief",^KIMMAIL("OUBX",ID,"subject")=SUBJ
	S ^KIMMAIL("OUBX",ID,"doctor")=AKZ,^KIMMAIL("OUBX",ID,"pnr")=P,^KIMMAIL("OUBX",ID,"to")=UA_$S($G(ADD)'="":";"_ADD,1:""),^KIMMAIL("OUBX",ID,"cc")=$G(CC)
	S ^KIMMAIL("OUBX",ID,"mdnRequested")=$G(MDN)="X",^KIMMAIL("OUBX",ID,"documents",2)=FID_".pdf",^KIMMAIL("OUBX",ID,"title")=TITLE,^KIMMAIL("OUBX",ID,"date")=$$MS^KVCONNER
	Q "0 "_ID
