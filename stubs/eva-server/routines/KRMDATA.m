KRMDATA	; Stand-in: cancer-registry reports (Krebsregister plug-in)
	; tumours ^KRMDATA("Tumor",pat,nr,field), reports ^KRMDATA("KRM",pat,nr,part,...) as the client
	; writes them, history ^KRMDATA("HIST",pat,date,time[,n]), hidden diagnoses ^KRMDATA("HIDE",pat,
	; yyyymmdd,icd); settings ^KRMPRM; the practice's diagnoses ^KRMDIAG(pat,n)="date$&type$&by$&icd$&flag"
	; (flag 2 = optional) and OPS codes ^KRMOPS(pat,n)="code^dd.mm.yyyy"
	Q
V(G,K)	; value of @G@(K); " " when empty, so the client's split keeps the field
	N X S X=$G(@G@(K)) Q $S(X="":" ",1:X)
DE(D)	; yyyy-mm-dd -> dd.mm.yyyy, other forms unchanged
	Q:D'?4N1"-"2N1"-"2N D  Q $E(D,9,10)_"."_$E(D,6,7)_"."_$E(D,1,4)
QU(D)	; quarter "yyyyq" of dd.mm.yyyy or yyyy-mm-dd
	S D=$$DE(D) Q $E(D,7,10)_(($E(D,4,5)-1)\3+1)
PAT(P)	; name$&first name$&birth date of a patient
	N X S X=$G(^SD(P_".01")) Q $$V0($P(X,"$&"))_"$&"_$$V0($P(X,"$&",2))_"$&"_$S($G(^SD(P_".02")):$ZD(^(P_".02"),"DD.MM.YEAR"),1:" ")
V0(X)	Q $S(X="":" ",1:X)
getNextIndexCancer(P)	Q $O(^KRMDATA("Tumor",P,""),-1)+1
getNextIndex(P)	Q $O(^KRMDATA("KRM",P,""),-1)+1
getIndexForCancerID(P,T)	N N,R S N="",R=""
	F  S N=$O(^KRMDATA("Tumor",P,N)) Q:N=""  I $G(^KRMDATA("Tumor",P,N,"TumorID"))=T S R=N Q
	Q R
getCancerData(P)	; per tumour: nr$&diagnosis$&side$&date$&tumour ID, joined by "^"
	N N,R,G S N="",R=""
	F  S N=$O(^KRMDATA("Tumor",P,N)) Q:N=""  S G=$NA(^KRMDATA("Tumor",P,N)) S R=R_$S(R="":"",1:"^")_N_"$&"_$$V(G,"Diagnose")_"$&"_$$V(G,"Seitenlokalisation")_"$&"_$$V(G,"Diagnosedatum")_"$&"_$$V(G,"TumorID")
	Q R
getCancerDataforID(P,T)	; diagnosis$&side$&date (dd.mm.yyyy)$&accuracy of a tumour
	N N,G S N=$$getIndexForCancerID(P,T) Q:N="" ""
	S G=$NA(^KRMDATA("Tumor",P,N))
	Q $$V(G,"Diagnose")_"$&"_$$V(G,"Seitenlokalisation")_"$&"_$$DE($G(@G@("Diagnosedatum")))_"$&"_$$V(G,"Diagnosedatum Genauigkeit")
ROW(P,N)	; nr$&ID$&by$&BSNR$&created$&due$&sent$&type$&diagnosis$&missing$&missing list of a report
	N G S G=$NA(^KRMDATA("KRM",P,N,"Meldung"))
	Q N_"$&"_$$V(G,"MeldungID")_"$&"_$$V(G,"MelderID")_"$&"_$$V(G,"BSNR")_"$&"_$$V(G,"erstellt")_"$&"_$$V(G,"Meldefrist")_"$&"_$$V(G,"versendet")_"$&"_$$V(G,"Meldungstyp")_"$&"_$$V(G,"Diagnose")_"$&"_$$MISS(P,N,1)_"$&"_$$MISS(P,N,2)
MISS(P,N,W)	; missing required fields of all parts of a report: W=1 "X", W=2 their list ("#" between); " " if none
	N K,R S K="",R="" F  S K=$O(^KRMDATA("KRM",P,N,K)) Q:K=""  I $G(^KRMDATA("KRM",P,N,K,"missing fields list"))'="" S R=R_$S(R="":"",1:"#")_^KRMDATA("KRM",P,N,K,"missing fields list")
	Q $S(R="":" ",W=2:R,1:"X")
getData(P,T)	; the reports of a tumour, joined by "^"
	N N,R S N="",R=""
	F  S N=$O(^KRMDATA("KRM",P,N)) Q:N=""  I $G(^KRMDATA("KRM",P,N,"Meldung","TumorID"))=T S R=R_$S(R="":"",1:"^")_$$ROW(P,N)
	Q R
FIND(P,M)	; nr of the report with ID M
	N N,R S N="",R=""
	F  S N=$O(^KRMDATA("KRM",P,N)) Q:N=""  I $G(^KRMDATA("KRM",P,N,"Meldung","MeldungID"))=M S R=N Q
	Q R
getCancerDataForMeldungID(P,M)	; tumour nr$&report nr
	N N S N=$$FIND(P,M) Q:N="" ""
	Q $$getIndexForCancerID(P,$G(^KRMDATA("KRM",P,N,"Meldung","TumorID")))_"$&"_N
delete(P,N)	Q:'$D(^KRMDATA("KRM",P,N)) 0
	K ^KRMDATA("KRM",P,N) Q 1
copyData(P,N,T,M)	; copy of report N as a new report of type T with ID M; its nr, or "no index"
	N X Q:'$D(^KRMDATA("KRM",P,N)) "no index"
	S X=$$getNextIndex(P) M ^KRMDATA("KRM",P,X)=^KRMDATA("KRM",P,N)
	S ^KRMDATA("KRM",P,X,"Meldung","Meldungstyp")=T,^("MeldungID")=M
	K ^KRMDATA("KRM",P,X,"Meldung","versendet"),^("versendet von")
	Q X
getMeldung(P,N,T)	; part T of a report: "key:value$&" per node; a list node gives
	; "key:" its entries joined by "^" "$&"; a part that is a list gives its entries joined by "^";
	; an entry is "field:value||" per field (order: ORDT)
	Q:T="Leistungszustand" $G(^KRMDATA("KRM",P,N,T,"percentage"))  ; the form reads the bare value ("1", "80%")
	N G,K,J,R,S S G=$NA(^KRMDATA("KRM",P,N,T)),K="",R=""
	F  S K=$O(@G@(K)) Q:K=""  D
	. I K=+K S R=R_$S(R="":"",1:"^")_$$ENTRY($NA(@G@(K)),T) Q
	. I $D(@G@(K))=1 S R=R_K_":"_@G@(K)_"$&" Q
	. S S="",J="" F  S J=$O(@G@(K,J)) Q:J=""  S S=S_$S(S="":"",1:"^")_$$ENTRY($NA(@G@(K,J)),K)
	. S R=R_K_":"_S_"$&"
	Q R
ENTRY(G,L)	; the fields of an entry of list L in the order the form reads them, others after them;
	; "field=label" in ORDT gives the field under the label the form reads; $C(246,246) reaches the client as "||"
	N F,E,O,I,S S E="",O=$$ORD(L),S=$C(246,246)
	F I=1:1:$L(O,",") S F=$P(O,",",I) I F'="" S E=E_$P(F,"=",$L(F,"="))_":"_$G(@G@($P(F,"=")))_S
	S F="" F  S F=$O(@G@(F)) Q:F=""  I (","_O_",")'[(","_F_","),(","_O)'[(","_F_"=") S E=E_F_":"_$G(@G@(F))_S
	Q E
ORD(L)	N I,X,R S R="" F I=1:1 S X=$T(ORDT+I) Q:X'[";;"  I $P(X,";",3)=L S R=$P(X,";",4) Q
	Q R
ORDT	; field order of the list entries
	;;OPS;OPS-Schluessel,Version
	;;Operateur;Name,Vorname,Hauptoperateur
	;;weitere Klassifikationen;Datum,Genauigkeit,Name,Stadium
	;;Fernmetastasen;Diagnosedatum,Genauigkeit,Lokalisation
	;;fruehere Tumorerkrankungen;Bezeichnung,Datum,ICD-Code
	;;Todesursache;ICD-Code,Version
	;;Therapiestudie;Name,Nummer
	;;Syndrom;Name
	;;Bestrahlung;Beginn,Ende,Applikationsart,Zielgebiet,Zielgebiet Version,Seite Zielgebiet=Seite,Strahlenart,Gesamtdosis,Einzeldosis,Gesamtdosis Einheit,Einzeldosis Einheit,Boost,Radiochemo,Stereotaktisch,Atemgetriggert,Interstitiell endokavitaer,Rate Type,Metabolisch Typ
	;;Substanz;Bezeichnung,SubstanzATC,ATC-Code,ATC-Version
	;;Nebenwirkung;Bezeichnung,Grad,MedDRA-Code,Version
	;;Genetik;Auspraegung,Bezeichnung,Datum,Genauigkeit,Sonstige Auspraegung
loadConfig(S)	; settings ^KRMPRM(S,key)=value as "key:value" joined by "##"
	N K,R S K="",R=""
	F  S K=$O(^KRMPRM(S,K)) Q:K=""  I $D(^KRMPRM(S,K))#2 S R=R_$S(R="":"",1:"##")_K_":"_^KRMPRM(S,K)
	Q R
getKrebsregister()	; "code;name" joined by "##" from ^KRMPRM("Krebsregister",code)=name
	N K,R S K="",R=""
	F  S K=$O(^KRMPRM("Krebsregister",K)) Q:K=""  S R=R_$S(R="":"",1:"##")_K_";"_^KRMPRM("Krebsregister",K)
	Q R
getDataProfiles()	; the reporter profiles (20 fields joined by $C(31), ID first) joined by $C(30)
	N K,R S K="",R=""
	F  S K=$O(^KRMPRM("Profil",K)) Q:K=""  S R=R_$S(R="":"",1:$C(30))_^KRMPRM("Profil",K)
	Q R
setDataProfile(D)	; stores a profile; ID -1 makes a new one; returns the ID
	N I S I=$P(D,$C(31)) S:I<1 I=$O(^KRMPRM("Profil",""),-1)+1
	S $P(D,$C(31))=I,^KRMPRM("Profil",I)=D
	Q I
deleteDataProfile(I)	K ^KRMPRM("Profil",I) Q
getRecordSigns()	; "sign;group" of each profile (fields 17 and 18) joined by "##"
	N K,R,D S K="",R=""
	F  S K=$O(^KRMPRM("Profil",K)) Q:K=""  S D=^KRMPRM("Profil",K) I $P(D,$C(31),17)'="" S R=R_$S(R="":"",1:"##")_$P(D,$C(31),17)_";"_$P(D,$C(31),18)
	Q R
getDiagnosesOf(P)	; the patient's diagnoses joined by "##"
	N N,R S N="",R=""
	F  S N=$O(^KRMDIAG(P,N)) Q:N=""  S R=R_$S(R="":"",1:"##")_^KRMDIAG(P,N)
	Q R
getKassenname(P)	Q $P($G(^KK(+$G(^SD(P_".1444")))),"$&")
getIKNR(P)	Q $P($G(^KK(+$G(^SD(P_".1444")))),"$&",2)
getVersichertennr(P)	Q $G(^SD(P_".12"))
isSonstigerKostentraeger(I)	Q $D(^KRMPRM("SonstigeKostentraeger",I))#2
getOps(P,Q1,Q2)	; OPS codes of the quarters Q2..Q1: "code (quarter) - date" joined by "##"
	N N,R,X,Q S N="",R=""
	F  S N=$O(^KRMOPS(P,N)) Q:N=""  S X=^KRMOPS(P,N),Q=$$QU($P(X,"^",2)) I Q'<Q2,Q'>Q1 S R=R_$S(R="":"",1:"##")_$P(X,"^")_" ("_Q_") - "_$P(X,"^",2)
	Q R
REPORTED(P,I)	; 1 if a report of the patient names diagnosis I (side and certainty letters aside)
	N N,R S N="",R=0
	F  S N=$O(^KRMDATA("KRM",P,N)) Q:N=""  I $$ICD($G(^KRMDATA("KRM",P,N,"Meldung","Diagnose")))=$$ICD(I) S R=1 Q
	Q R
ICD(I)	; the code without trailing letters and marks: "C50.9L" and "C50.9*" give "C50.9"
	F  Q:I=""  Q:$E(I,$L(I))?1N  S I=$E(I,1,$L(I)-1)
	Q I
POSS(P,Q,F)	; possible reports of a patient in quarter Q (C/D diagnoses, not reported, not hidden);
	; F=1: pat$&nr$&icd$&date$&ID$&due$&name$&first$&birth, else icd$&date$&due; joined by "^"
	N N,R,X,I,D S N="",R=""
	F  S N=$O(^KRMDIAG(P,N)) Q:N=""  S X=^KRMDIAG(P,N),I=$P(X,"$&",4),D=$$DE($P(X,"$&")) I "CD"[$E(I),$E(I)'="",$$QU(D)=Q,'$$REPORTED(P,I),'$D(^KRMDATA("HIDE",P,$E(D,7,10)_$E(D,4,5)_$E(D,1,2),I)) D
	. S R=R_$S(R="":"",1:"^")_$S(F:P_"$&"_N_"$&",1:"")_I_"$&"_D_"$&"_" "_$S(F:"$&"_" "_"$&"_$$PAT(P),1:"")
	Q R
getAllPossibleData(Q,G)	N P,R,X S P=0,R=""
	F  S P=$O(^KRMDIAG(P)) Q:P=""  S X=$$POSS(P,Q,1) S:X'="" R=R_$S(R="":"",1:"^")_X
	Q R
writeAllPossibleData(Q,G)	; ^TMPKRM("possible",G,Q,pat)= the patient's possible reports
	N P,X K ^TMPKRM("possible",G,Q) S P=0
	F  S P=$O(^KRMDIAG(P)) Q:P=""  S X=$$POSS(P,Q,1) S:X'="" ^TMPKRM("possible",G,Q,P)=X
	Q
getPossibleDataPatient(P,QS)	; possible reports of a patient in the quarters QS (joined by "##")
	N I,R,X S R=""
	F I=1:1:$L(QS,"##") I $P(QS,"##",I)'="" S X=$$POSS(P,$P(QS,"##",I),0) S:X'="" R=R_$S(R="":"",1:"^")_X
	Q R
savePatientHideDiagnoses(E,K,P,I,D)	; who hid diagnosis I of date D (dd.mm.yyyy)
	S ^KRMDATA("HIDE",P,$E(D,7,10)_$E(D,4,5)_$E(D,1,2),I)=$H_"^"_E_"^"_K
	Q
deletePatientHideDiagnoses(P,T,Q,G)	; drops the patient from the list of quarter Q
	K ^TMPKRM(T,G,Q,P)
	Q
SENT(P,N)	; pat$&nr$&icd$&date$&ID$&due$&sender$&name$&first$&birth of a report
	N G S G=$NA(^KRMDATA("KRM",P,N,"Meldung"))
	Q P_"$&"_N_"$&"_$$V(G,"Diagnose")_"$&"_$$V(G,"Diagnosedatum")_"$&"_$$V(G,"MeldungID")_"$&"_$$V(G,"Meldefrist")_"$&"_$$V(G,"AbsenderID")_"$&"_$$PAT(P)
GRP(G,P,N)	; 1 if the report's sender profile belongs to record sign group G ("" or "all" = all)
	N K,R,A Q:(G="")!(G="all") 1  S A=$G(^KRMDATA("KRM",P,N,"Meldung","AbsenderID")),K="",R=0
	F  S K=$O(^KRMPRM("Profil",K)) Q:K=""  I $P(^KRMPRM("Profil",K),$C(31),16)=A,$P(^(K),$C(31),18)=G S R=1 Q
	Q R
VOM(M)	Q $$V(M,"Meldungstyp")_" vom "_$$DE($P($G(@M@("erstellt"))," "))  ; "<type> vom <created>", as the overviews split it
getAllDataToSent(G)	; reports not sent yet: SENT fields$&missing$&type$&doctor$&missing list
	N P,N,R,M S P=0,R=""
	F  S P=$O(^KRMDATA("KRM",P)) Q:P=""  S N="" F  S N=$O(^KRMDATA("KRM",P,N)) Q:N=""  S M=$NA(^KRMDATA("KRM",P,N,"Meldung")) I $G(@M@("versendet"))="",$$GRP(G,P,N) D
	. S R=R_$S(R="":"",1:"^")_$$SENT(P,N)_"$&"_$$MISS(P,N,1)_"$&"_$$VOM(M)_"$&"_$$V(M,"MelderID")_"$&"_$$MISS(P,N,2)
	Q R
getAllDataSent(Q,G)	; reports sent in quarter Q: SENT fields$&sent$&type$&doctor
	N P,N,R,M S P=0,R=""
	F  S P=$O(^KRMDATA("KRM",P)) Q:P=""  S N="" F  S N=$O(^KRMDATA("KRM",P,N)) Q:N=""  S M=$NA(^KRMDATA("KRM",P,N,"Meldung")) I $G(@M@("versendet"))'="",$$QU(@M@("versendet"))=Q,$$GRP(G,P,N) D
	. S R=R_$S(R="":"",1:"^")_$$SENT(P,N)_"$&"_@M@("versendet")_"$&"_$$VOM(M)_"$&"_$$V(M,"MelderID")
	Q R
setSentDate(P,M,K)	; marks report M as sent today by K
	N N S N=$$FIND(P,M) Q:N=""
	S ^KRMDATA("KRM",P,N,"Meldung","versendet")=$ZD($H,"DD.MM.YEAR"),^("versendet von")=K
	Q
addHist(P,D,T,E)	N I S I=$O(^KRMDATA("HIST",P,D,T,""),-1)+1,^KRMDATA("HIST",P,D,T,I)=E
	Q
getHistS(P,D,T)	Q $O(^KRMDATA("HIST",P,D,T,""),-1)+0
getHistC(P,D,T,I)	Q $G(^KRMDATA("HIST",P,D,T,I))
updateHistoryAndRecords(P,OD,OT,ND,NT)	; moves the history of a record to its new date and time
	Q:'$D(^KRMDATA("HIST",P,OD,OT))
	M ^KRMDATA("HIST",P,ND,NT)=^KRMDATA("HIST",P,OD,OT) K ^KRMDATA("HIST",P,OD,OT)
	Q
setState(P,D,T,S)	S ^KRMDATA("HIST",P,D,T)=S
	Q
