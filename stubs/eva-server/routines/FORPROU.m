FORPROU	; Stand-in: e-prescriptions ^ERP(list,index,attribute), list new/active/aborted; the attributes are those the
	; east side's eRezept list reads (glo "form$&patient$&form type$&index", created/signed "yyyy-MM-ddThh:mm:ss", ...)
	Q
collectERP(TYP,BS,LANR,NAME,QUALI,START,END)	; the prescriptions of list TYP (of practice BS when a BSNR is given) on the page START/END (see getOffsets) into ^K200(id,index,attribute); answers the id
	N ID,I S ID=$$GETID^UTIL2()
	S I="" F  S I=$O(^ERP(TYP,I)) Q:I=""  I (BS'?9N)!($G(^ERP(TYP,I,"BSNR"))=BS),$$PAGE(I,START,END) M ^K200(ID,I)=^ERP(TYP,I)
	Q ID
PAGE(I,S,E)	; index I is on the page from S up to below E (E="": no end, E=1: the last page, all below S; S="": everything)
	Q:S="" 1 Q $S(E="":I'<S,E=1:I<S,1:I'<S&(I<E))
getOffsets(TYP,N)	; the pages of list TYP, N prescriptions each, newest first: "highest index;lowest index of page 1;... of page n-1"
	N I,P,C,R S (I,P,R)="",C=0 F  S I=$O(^ERP(TYP,I),-1) Q:I=""  S C=C+1 S:C=1 R=I S:C>1&(C-1#N=0) R=R_";"_P S P=I
	Q R
collectFM2Patient(P,TYP,IDX)	; the prescriptions of patient P in list TYP (those of the index list IDX when given) into ^K200(id,index,attribute); answers the id
	N ID,I S ID=$$GETID^UTIL2()
	S I="" F  S I=$O(^ERP(TYP,I)) Q:I=""  I $P($G(^ERP(TYP,I,"glo")),"$&",2)=P,IDX=""!((","_IDX_",")[(","_I_",")) M ^K200(ID,I)=^ERP(TYP,I)
	Q ID
getFM2IndicesPatient(P,TYP,LID,LANR,ARZT,QUALI,N)	; the pages of patient P's prescriptions in list TYP (of doctor LANR when given), newest first:
	; ^K200(id,page)=their indices ("12,9"); answers "0>>>>" and the id
	N ID,I,C S ID=$$GETID^UTIL2(),C=0,I=""
	F  S I=$O(^ERP(TYP,I),-1) Q:I=""  I $P($G(^ERP(TYP,I,"glo")),"$&",2)=P,LANR=""!($G(^ERP(TYP,I,"LANR"))=LANR) S C=C+1,^K200(ID,C-1\N+1)=$G(^K200(ID,C-1\N+1))_$S(C-1#N:",",1:"")_I
	Q "0>>>>"_ID
deleteErp(L)	; deletes the new prescriptions of the index list L ("12,15")
	N I F I=1:1:$L(L,",") K:$P(L,",",I)'="" ^ERP("new",$P(L,",",I))
	S L=$$UPDATE(L) Q
getMandantId(BS,WP)	; the mandant of workplace WP's TI calling context
	Q $G(^PRM("TI","AP",WP,3))
getPrinters()	; the printer channels ^PRM("ERP","PRINTER",channel)=description as "channel$&description", ";;" between them
	N C,R S C="",R="" F  S C=$O(^PRM("ERP","PRINTER",C)) Q:C=""  S R=R_$S(R="":"",1:";;")_C_"$&"_^PRM("ERP","PRINTER",C)
	Q R
updateErp(T,L,V,P,TO)	; dispatch V, printer P and recipient TO of the prescriptions of list T with the indices L ("12,15")
	N I,X F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$D(^ERP(T,X)) S ^ERP(T,X,"versand")=V,^ERP(T,X,"printer")=P,^ERP(T,X,"to")=TO
	Q
NOW()	Q $ZD($H,"YEAR-MM-DD")_"T"_$ZD($H,"24:60:SS")
SMCB(CH)	; "" when card CH is an SMC-B whose PIN is verified, else the reason
	N C S C=$G(^PRM("TI","KARTE",CH)) Q:C="" "Die Karte "_CH_" ist nicht gesteckt"
	Q:$P(C,"<<",2)'="SMC-B" "Die Karte "_CH_" ist keine SMC-B"
	Q $S($P(C,"<<",5)="VERIFIED":"",1:"Die PIN der SMC-B "_CH_" ist nicht verifiziert")
callCreateErp(BS,LANR,WP,CH,M,CS,TO,P12,PW,DBG,L,KZ,SDS,CV)	; the Fachdienst creates a task for each new prescription of L: "0>>>>" and their positions in L
	; ^ERPFD(task id)=status^index^access code, the Fachdienst's side; the prescription's bundle is ^ERPFILE(index,"XML")
	N E,I,X,R,T S E=$$SMCB(CH) Q:E'="" "1>>"_E
	S R="" F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$D(^ERP("new",X)) D
	. S T="160.000.000.000."_$TR($J($I(^ERPFD),3)," ","0")_"."_$TR($J($R(100),2)," ","0")
	. S ^ERPFD(T)="draft^"_X_"^"_$TR($$GUID^UTIL1()_$$GUID^UTIL1(),"-"),^ERP("new",X,"TaskId")=T,^ERP("new",X,"AccessCode")=$P(^ERPFD(T),"^",3)
	. S ^ERP("new",X,"FlowType")=160,^ERP("new",X,"created")=$$NOW(),^ERP("new",X,"creator")=KZ S:BS'="" ^ERP("new",X,"BSNR")=BS
	. S ^ERPFILE(X,"XML")="<Bundle><Task>"_T_"</Task><Patient>"_$P($G(^ERP("new",X,"glo")),"$&",2)_"</Patient><PZN>"_$G(^ERP("new",X,"pzn"))_"</PZN><Medikament>"_$G(^ERP("new",X,"medikamentName"))_"</Medikament><Dosis>"_$G(^ERP("new",X,"dosis"))_"</Dosis><LANR>"_$G(^ERP("new",X,"LANR"))_"</LANR></Bundle>"
	. S R=R_$S(R="":"",1:",")_I
	Q "0>>>>"_R
replaceArzteintrag(L,LANR,Q,NAME,F)	; the doctor entry of the new prescriptions of L: "0>>>>" and their positions
	N I,X,R S R="" F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$D(^ERP("new",X)) D
	. S ^ERP("new",X,"LANR")=LANR,^ERP("new",X,"ARZTQUAL")=Q,^ERP("new",X,"ARZTNAME")=NAME,^ERP("new",X,"ARZTFACH")=F,R=R_$S(R="":"",1:",")_I
	Q "0>>>>"_R
SIGN(CARD,L)	; the HBA CARD (card string) signs the created prescriptions of L: "0>>>>" and their positions
	N I,X,R S R="" Q:$P(CARD,"<<",2)'="HBA" "1>>Die Karte "_$P(CARD,"<<")_" ist kein eHBA"
	Q:'$D(^PRM("TI","KARTE",$P(CARD,"<<"))) "1>>Die Karte "_$P(CARD,"<<")_" ist nicht gesteckt"
	F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$G(^ERP("new",X,"TaskId"))'="" D
	. S ^ERP("new",X,"signed")=$$NOW(),^ERP("new",X,"signer")=$P(CARD,"<<",3)
	. S ^ERPFILE(X,"SIG")="<Signatur Karte="""_$P(CARD,"<<",9)_""" Inhaber="""_$P(CARD,"<<",3)_""" Zeit="""_^ERP("new",X,"signed")_""">"_$G(^ERPFILE(X,"XML"))_"</Signatur>"
	. S R=R_$S(R="":"",1:",")_I
	Q "0>>>>"_R
callSignErp1(CARD,L)	Q $$UPDATE($$SIGN(CARD,L))
callSignErp2(M,CS,WP,CARD,L)	; comfort signature: the card of the comfort signature of mandant M and workplace WP
	N U,R S U="",R="" F  S U=$O(^TICOMSIG(U)) Q:U=""  I $G(^TICOMSIG(U,"MANDANT"))=M,$G(^TICOMSIG(U,"WPLACEID"))=WP,$G(^TICOMSIG(U,"CARD"))=CARD Q
	Q:U="" "1>>F}r die Karte ist keine Komfortsignatur aktiv"
	Q:$G(^TICOMSIG(U,"REMAINING"))<1 "1>>Die Komfortsignatur ist aufgebraucht"
	S R=$$SIGN(CARD,L) D:R?1"0>>>>".E USE^TICOMSIG(U)
	Q $$UPDATE(R)
callActivateErp(BS,LANR,WP,CH,M,CS,TO,P12,PW,DBG,KZ,L,EIO,RID,SDS,CV)	; the signed prescriptions of L go to the Fachdienst and become active: "0>>>>" positions "<<" messages
	N E,I,X,R,T,MSG S E=$$SMCB(CH) Q:E'="" "1>>"_E
	S (R,MSG)="" F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$G(^ERP("new",X,"signed"))'="" D
	. S T=$G(^ERP("new",X,"TaskId")) I T=""!($P($G(^ERPFD(T)),"^")'="draft") S MSG=MSG_"Task zu "_X_" fehlt. " Q
	. S $P(^ERPFD(T),"^")="ready" S:$G(^ERP("new",X,"versand"))=3 ^ERPFD(T,"to")=$G(^ERP("new",X,"to"))
	. S ^ERP("new",X,"activated")=$$NOW(),^ERPFILE(X,"RESP")="<Task id="""_T_""" status=""ready""/>"
	. M ^ERP("active",X)=^ERP("new",X) K ^ERP("new",X) S R=R_$S(R="":"",1:",")_I
	Q $$UPDATE("0>>>>"_R_$S(MSG="":"",1:"<<"_MSG))
callAbortErp(BS,WP,CH,M,CS,TO,P12,PW,DBG,KZ,RID,L,EIO,SDS,CV)	; the Fachdienst cancels the tasks of the active prescriptions of L: "0>>>>" positions "<<" message "<<" codes ("^^" between them; -410 = already gone)
	N E,I,X,R,T,C S E=$$SMCB(CH) Q:E'="" "1>>"_E
	S (R,C)="" F I=1:1:$L(L,",") S X=$P(L,",",I) D
	. S T=$G(^ERP("active",X,"TaskId")) I T=""!'$D(^ERPFD(T)) S C=C_$S(I=1:"",1:"^^")_"-410" Q
	. S $P(^ERPFD(T),"^")="cancelled",C=C_$S(I=1:"",1:"^^")_"204",^ERP("active",X,"aborted")=$$NOW()
	. M ^ERP("aborted",X)=^ERP("active",X) K ^ERP("active",X) S R=R_$S(R="":"",1:",")_I
	Q $$UPDATE("0>>>>"_R_"<<<<"_C)
callJobPrintQR(WP,L,RID)	; the token of each active prescription of L as a QR print file <evaext>/erezept/qr_<index>.txt on its printer channel
	N I,X,F,N S N=0 F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$G(^ERP("active",X,"TaskId"))'="" D
	. S F=$$EVAEXT^TICURL1(WP)_"/erezept" ZSYSTEM "mkdir -p '"_F_"'" S F=F_"/qr_"_X_".txt"
	. O F:NEWVERSION U F W "Drucker: ",$G(^ERP("active",X,"printer")),!,"Task/",^ERP("active",X,"TaskId"),"/$accept?ac=",$G(^ERP("active",X,"AccessCode")),! C F
	. S ^ERP("active",X,"QR")=$$NOW(),N=N+1
	Q "0>>>>"_N
callJobSign1(CARD,L,EIO)	Q $$callSignErp1(CARD,L)
callJobSign2(M,CS,WP,CARD,L,EIO)	Q $$callSignErp2(M,CS,WP,CARD,L)
callJobCSA(BS,LANR,WP,CH,M,CS,HBA,TO,P12,PW,DBG,KZ,L,EIO,RID,SDS,CV)	; create, sign and activate in one job
	N I,X,C S C="" F I=1:1:$L(L,",") S X=$P(L,",",I) I X'="",$G(^ERP("new",X,"TaskId"))="" S C=C_$S(C="":"",1:",")_X
	I C'="" S C=$$callCreateErp(BS,LANR,WP,CH,M,CS,TO,P12,PW,DBG,C,KZ,SDS,CV) Q:C'?1"0>>>>".E C
	S:HBA'="" C=$$SIGN(HBA,L) Q:C'?1"0>>>>".E C
	Q $$callActivateErp(BS,LANR,WP,CH,M,CS,TO,P12,PW,DBG,KZ,L,EIO,RID,SDS,CV)
callJobAbort(BS,WP,CH,M,CS,TO,P12,PW,DBG,KZ,RID,L,EIO,SDS,CV)	Q $$callAbortErp(BS,WP,CH,M,CS,TO,P12,PW,DBG,KZ,RID,L,EIO,SDS,CV)
UPDATE(R)	; the result R of sign, send, abort or delete, after the clients were told to reload their eRezept lists
	D DIRECT^EVASRV("EVAClient.*","EVACLIENT EREZEPT UPDATE") Q R
