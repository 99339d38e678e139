RECALL	; Stand-in: recall entries, recall types, contacts and settings of the Recall plug-in in ^RECALL
	; ^RECALL("P",pid,eid)=created$?type$?due$?remark$?calendar$?last contact$?attempts$?status$?method
	; (days as $H), ^RECALL("P",pid)=last entry of the patient, ^RECALL("ID")=last entry number,
	; ^RECALL("KAT",type)=unit$?count, ^RECALL("KONTAKT",pid,eid,$H)=method$?abbreviation,
	; ^RECALL("EINST",...) settings, ^RECALL("DATSCH",pid) consent, ^RECALL("SMS") SMS sent
	Q
	; ---- entries
CRENTRY(P,A,E,F,B,T,M)	; new entry: type A, created E, due F, remark B, calendar T, method M
	N I S I=$G(^RECALL("ID"))+1,^RECALL("ID")=I,^RECALL("P",P)=I
	S ^RECALL("P",P,I)=E_"$?"_A_"$?"_F_"$?"_B_"$?"_T_"$?$?0$?Erinnerung geplant$?"_M
	Q
GENTRYID(P)	Q +$G(^RECALL("P",P))
BRENTRY(P,I,A,E,F,B,T,V,K,S,M)	; edit an entry with all its fields
	Q:'$D(^RECALL("P",P,I))
	S ^RECALL("P",P,I)=E_"$?"_A_"$?"_F_"$?"_B_"$?"_T_"$?"_V_"$?"_K_"$?"_S_"$?"_M
	Q
EDALPT(P,I,A,F,B,T,V,K,S,M)	; edit an entry, the creation day stays
	Q:'$D(^RECALL("P",P,I))
	S ^RECALL("P",P,I)=$P(^RECALL("P",P,I),"$?")_"$?"_A_"$?"_F_"$?"_B_"$?"_T_"$?"_V_"$?"_K_"$?"_S_"$?"_M
	Q
STATUS(P,I,V,K,S)	; contact made: day of V ($H), attempts K, status S
	Q:'$D(^RECALL("P",P,I))
	N X S X=^RECALL("P",P,I),$P(X,"$?",6)=+V,$P(X,"$?",7)=K,$P(X,"$?",8)=S,^RECALL("P",P,I)=X
	Q
NDEL(P,I,F)	; renew: new due day F, status planned, attempts from 0
	Q:'$D(^RECALL("P",P,I))
	N X S X=^RECALL("P",P,I),$P(X,"$?",3)=F,$P(X,"$?",6)="",$P(X,"$?",7)=0,$P(X,"$?",8)="Erinnerung geplant",^RECALL("P",P,I)=X
	Q
LOESCH(P,I)	K ^RECALL("P",P,I),^RECALL("KONTAKT",P,I) Q
PATLOS(P,I)	D LOESCH(P,I) Q
ATDEL(P,I)	; a concluded entry is removed
	I $P($G(^RECALL("P",P,I)),"$?",8)="Recall erledigt" D LOESCH(P,I)
	Q
GDELDT(H)	; removes every entry due on or before day H
	N P,I S P="" F  S P=$O(^RECALL("P",P)) Q:P=""  S I="" F  S I=$O(^RECALL("P",P,I)) Q:I=""  I $P(^(I),"$?",3)'>H D LOESCH(P,I)
	Q
LOSDATE(V,B)	; removes the entries due from day V to day B
	N P,I S P="" F  S P=$O(^RECALL("P",P)) Q:P=""  S I="" F  S I=$O(^RECALL("P",P,I)) Q:I=""  I $$IN($P(^(I),"$?",3),V,B) D LOESCH(P,I)
	Q
	; ---- record (Karteikarte)
ABLAGE(P,H,I,T,DK)	; files the entry in the patient's record; T: N new, A changed
	N X S X=$G(^RECALL("P",P,I)) Q:X=""
	D ADDTG^EVASRV(P,"REC",+H_","_$P($H,",",2),"Recall "_$S(T="N":"neu",1:"bearbeitet")_": "_$P(X,"$?",2)_" zum "_$$D($P(X,"$?",3))_$S($P(X,"$?",4)'="":" ("_$P(X,"$?",4)_")",1:""),DK)
	Q
ablageKontakt(P,I,M,DK)	; logs a contact with the entry and in the patient's record
	N X S X=$G(^RECALL("P",P,I)),^RECALL("KONTAKT",P,I,$H)=M_"$?"_DK
	D ADDTG^EVASRV(P,"REC",$H,"Recall "_$P(X,"$?",2)_": Kontakt per "_M,DK)
	Q
	; ---- lists: one line per entry, 14 fields
GETALL(P)	; the patient's entries: eid$?created$?type$?due$?remark$?appointment$?last contact$?attempts$?status$?method
	N I,X,R S R="",I=""
	F  S I=$O(^RECALL("P",P,I)) Q:I=""  S X=^(I) S R=R_$S(R="":"",1:$C(10))_I_"$?"_$$D($P(X,"$?"))_"$?"_$P(X,"$?",2)_"$?"_$$D($P(X,"$?",3))_"$?"_$P(X,"$?",4)_"$?"_$$TERMIN(P,I)_"$?"_$$D($P(X,"$?",6))_"$?"_+$P(X,"$?",7)_"$?"_$P(X,"$?",8)_"$?"_$$M($P(X,"$?",9))
	Q R
GetAllPID()	N P,R S R="",P="" F  S P=$O(^RECALL("P",P)) Q:P=""  I $O(^RECALL("P",P,""))'="" S R=R_$S(R="":"",1:"$&")_P
	Q R
GetDataOfPID(P)	Q $$LIST("",P)
GETDATA()	Q $$LIST("")
GETFDATA(N)	; due up to N days from today (N empty: all)
	Q $$LIST("S OK=($G(N)="""")!($P(X,""$?"",3)'>(+$H+$G(N)))")
GETDATE(V,B)	Q $$LIST("S OK=$$IN^RECALL($P(X,""$?"",3),V,B)")
GETKATE(V,B,A)	Q $$LIST("S OK=$$IN^RECALL($P(X,""$?"",3),V,B)&($P(X,""$?"",2)=A)")
GKAT(A)	Q $$LIST("S OK=$P(X,""$?"",2)=A")
GETUB()	; overdue, not concluded
	Q $$LIST("S OK=($P(X,""$?"",3)<+$H)&'$$DONE^RECALL(X)")
GETHT()	; due up to today, not concluded
	Q $$LIST("S OK=($P(X,""$?"",3)'>+$H)&'$$DONE^RECALL(X)")
GETWK()	; due up to a week from today, not concluded
	Q $$LIST("S OK=($P(X,""$?"",3)'>(+$H+7))&'$$DONE^RECALL(X)")
GETNWT()	Q $$LIST("S OK=$E($P(X,""$?"",8),1,18)=""Nicht wahrgenommen""")
SALVAL()	; entries taken over from the old resubmission (WV)
	Q $$LIST("S OK=$D(^RECALL(""WV"",P,I))>0")
LIST(C,Q)	; rows of the entries of all patients (or of patient Q) for which the code C sets OK
	N P,I,X,R,OK S R=""
	I $G(Q)'="" S P=Q D LISTP Q R
	S P="" F  S P=$O(^RECALL("P",P)) Q:P=""  D LISTP
	Q R
LISTP	S I="" F  S I=$O(^RECALL("P",P,I)) Q:I=""  S X=^(I),OK=1 X:C'="" C I OK S R=R_$S(R="":"",1:$C(10))_$$ROW(P,I,X)
	Q
ROW(P,I,X)	; False$?created$?eid$?pid$?name$?birth$?type$?due$?remark$?appointment$?last contact$?attempts$?status$?method
	N N S N=$G(^SD(P_".01"))
	Q "False$?"_$$D($P(X,"$?"))_"$?"_I_"$?"_P_"$?"_$P(N,"$&")_", "_$P(N,"$&",2)_"$?"_$$D($G(^SD(P_".02")))_"$?"_$P(X,"$?",2)_"$?"_$$D($P(X,"$?",3))_"$?"_$P(X,"$?",4)_"$?"_$$TERMIN(P,I)_"$?"_$$D($P(X,"$?",6))_"$?"_+$P(X,"$?",7)_"$?"_$P(X,"$?",8)_"$?"_$$M($P(X,"$?",9))
IN(H,V,B)	Q:H="" 0  Q (V=""!(H'<V))&(B=""!(H'>B))
DONE(X)	Q $P(X,"$?",8)="Recall erledigt"
D(H)	Q $S(+H:$ZD(+H,"DD.MM.YEAR"),1:"")
M(M)	Q $S(M="":" ",1:M)
TERMIN(P,I)	; next appointment "DD.MM.YYYY - calendar": none, the appointment book is not part of this stand-in
	Q ""
RMTV2(P,I)	Q ""
GETTOY()	; today's appointments of recall patients: none, see TERMIN
	Q ""
GETTK(P,I)	Q $P($G(^RECALL("P",P,I)),"$?",5)
GETKT(P,I)	Q $P($G(^RECALL("P",P,I)),"$?",2)
	; ---- counts for the charts (not concluded)
COUNT(V,B,A)	; entries due from day V to day B (empty: open), of type A (empty: all)
	N P,I,X,N S N=0,P="" F  S P=$O(^RECALL("P",P)) Q:P=""  S I="" F  S I=$O(^RECALL("P",P,I)) Q:I=""  S X=^(I) I $$IN($P(X,"$?",3),V,B),'$$DONE(X),A=""!($P(X,"$?",2)=A) S N=N+1
	Q N
GETUBR()	Q $$COUNT("",+$H-1,"")
GETHUT()	Q $$COUNT(+$H,+$H,"")
GETWEEK()	Q $$COUNT(+$H,+$H+6-(+$H+3#7),"")
GETMON()	N H,E S H=+$H,E=H F  Q:$ZD(E+1,"MM")'=$ZD(H,"MM")  S E=E+1
	Q $$COUNT(H,E,"")
getRecallCountPast(A)	Q $$COUNT("",+$H-1,A)
getRecallCountWithEndDate(B,A)	Q $$COUNT(+$H,B,A)
getRecallCountWithTimeFrame(V,B,A)	Q $$COUNT(V,B,A)
	; ---- recall types
KTENTRY(A,U,N)	S ^RECALL("KAT",A)=U_"$?"_N Q
GETKTDAT(A)	Q:A="" ""  Q $G(^RECALL("KAT",A))
DELKAT(A)	K:A'="" ^RECALL("KAT",A) Q
	; ---- patient data for contacts
GETPTEL(P)	; mobile number, digits only, without the leading 0
	N T S T=$TR($G(^SD(P_".07")),$TR($G(^SD(P_".07")),"0123456789"))
	F  Q:$E(T)'="0"  S T=$E(T,2,$L(T))
	Q T
GETPTML(P)	Q $G(^SD(P_".09"))
GETTEL(P)	N N,T S N=$G(^SD(P_".01")),T=$G(^SD(P_".05")) S:T="" T=$G(^SD(P_".07"))
	Q P_"$?"_$P(N,"$&")_", "_$P(N,"$&",2)_"$?"_$$D($G(^SD(P_".02")))_"$?"_T
GETADDR(P)	N N S N=$G(^SD(P_".01"))
	Q $P(N,"$&")_"$?"_$P(N,"$&",2)_"$?"_$G(^SD(P_".03"))_"$?"_$G(^SD(P_".04"))
GETGES(P,E)	; salutation by the account's setting ^RECALL("EINST","EMAIL",E,"ANREDE") (list index)
	N N,W,A S N=$G(^SD(P_".01")),W=$G(^SD(P_".06"))="W",A=$S(E="":0,1:+$G(^RECALL("EINST","EMAIL",E,"ANREDE")))
	Q:A=2 "Hallo "_$S(W:"Frau ",1:"Herr ")_$P(N,"$&")_","
	Q:A=3 $S(W:"Liebe Frau ",1:"Lieber Herr ")_$P(N,"$&")_","
	Q $S(W:"Sehr geehrte Frau ",1:"Sehr geehrter Herr ")_$S($P(N,"$&",3)'="":$P(N,"$&",3)_" ",1:"")_$P(N,"$&")_","
	; ---- practice
DRNAME()	Q $G(^PRM("RECALL","PRAXIS","NAME"))
DRTEL()	Q $G(^PRM("RECALL","PRAXIS","TEL"))
DRSTR()	Q $G(^PRM("RECALL","PRAXIS","STR"))
DRORT()	Q $G(^PRM("RECALL","PRAXIS","ORT"))
	; ---- e-mail accounts ^RECALL("EINST","EMAIL",address,"USER"|"PASS"|"HOST"|"PORT"|"SUBJECT"|"ANREDE"|"TEXT")
EMENTRY(E,U,W,H,S,P)	; account E: user U, password W, host H, signature S, port P
	S ^RECALL("EINST","EMAIL",E,"USER")=U,^RECALL("EINST","EMAIL",E,"PASS")=$$PASSENC^UTIL1(W)
	S ^RECALL("EINST","EMAIL",E,"HOST")=H,^RECALL("EINST","EMAIL",E,"PORT")=P
	S:S'="" ^RECALL("EINST","EMAIL",E,"SIGNATUR")=S
	Q
GETALLEML()	N E,R S R="",E="" F  S E=$O(^RECALL("EINST","EMAIL",E)) Q:E=""  S R=R_$S(R="":"",1:$C(31))_E
	Q R
GETEML1(E)	; user, encoded password, host, port, signature, sender name (separated by $C(31))
	Q:E="" ""  Q:'$D(^RECALL("EINST","EMAIL",E)) ""
	N S S S=$G(^RECALL("EINST","EMAIL",E,"SIGNATUR"))
	S:S="" S=$C(10,10)_$$DRNAME_$C(10)_$$DRSTR_$C(10)_$$DRORT_$C(10)_"Tel. "_$$DRTEL
	Q $G(^RECALL("EINST","EMAIL",E,"USER"))_$C(31)_$G(^("PASS"))_$C(31)_$G(^("HOST"))_$C(31)_$G(^("PORT"))_$C(31)_S_$C(31)_$S($$DRNAME'="":$$DRNAME,1:E)
GETSELEML()	Q $G(^RECALL("EINST","SELEMAIL"))
GETUSER()	Q $$SEL("USER")
GETPASS()	Q $$SEL("PASS")
GETHOST()	Q $$SEL("HOST")
GETPORT()	Q $$SEL("PORT")
SEL(F)	; field F of the selected account
	N E S E=$$GETSELEML Q:E="" ""
	Q $G(^RECALL("EINST","EMAIL",E,F))
DELEMD(E)	K ^RECALL("EINST","EMAIL",E) K:$G(^RECALL("EINST","SELEMAIL"))=E ^RECALL("EINST","SELEMAIL") Q
getEmailText(E)	; the mail text, its stored separators "$&" as line breaks
	Q:E="" ""  N T,R,I S T=$G(^RECALL("EINST","EMAIL",E,"TEXT")),R=$P(T,"$&")
	F I=2:1:$L(T,"$&") S R=R_$C(10)_$P(T,"$&",I)
	Q R
setEmailText(E,T)	S ^RECALL("EINST","EMAIL",E,"TEXT")=T Q
	; ---- SMS account and budget
GETSMS()	Q $G(^RECALL("EINST","SMS"))
GETSMS1()	Q $G(^RECALL("EINST","SPASS"))
GETSMS2()	; user, and "$?*" when a password is stored
	Q:'$D(^RECALL("EINST","SMS")) ""
	Q ^RECALL("EINST","SMS")_$S($G(^RECALL("EINST","SPASS"))'="":"$?*",1:"")
DELSMD()	K ^RECALL("EINST","SMS"),^RECALL("EINST","SPASS") Q
ALLSMS(N,D)	; SMS budget N from day D (DD.MM.YYYY)
	S ^RECALL("EINST","SMSSUM")=N_"$?"_D Q
GSDATE()	Q $G(^RECALL("EINST","SMSSUM"))
	; ---- general settings
setDefaultSettings()	; first start: the settings that the lists read
	N X S:'$D(^RECALL("EINST","EIN")) ^RECALL("EINST","EIN")="30$?True"
	F X="FAL","ADEL","TDEL","ALT" S:'$D(^RECALL("EINST",X)) ^RECALL("EINST",X)="False"
	Q
EINVAL(N,B)	; list: due within N days, B "True": all entries of all patients
	S ^RECALL("EINST","EIN")=N_"$?"_B Q
GETEIN()	Q $G(^RECALL("EINST","EIN"))
GETEIN2()	Q $P($G(^RECALL("EINST","EIN")),"$?")
FALVAL(B)	S ^RECALL("EINST","FAL")=B Q
GETFAL()	Q $G(^RECALL("EINST","FAL"))
ADELET(B)	S ^RECALL("EINST","ADEL")=B Q
GETADEL()	Q $G(^RECALL("EINST","ADEL"))
TDELET(B)	S ^RECALL("EINST","TDEL")=B Q
GETTDEL()	Q $G(^RECALL("EINST","TDEL"))
SALTBOX(B)	S ^RECALL("EINST","ALT")=B Q
GALTBOX()	Q $G(^RECALL("EINST","ALT"))
	; ---- consent (Einverstaendniserklaerung): the practice names a patient list (PAL) of consenting
	; patients; the patient lists are not part of this stand-in, the patient's consent is the flag SDAT stores
DATSCH(T)	S ^RECALL("EINST","DATSCH")=T Q
DATSCH1(T,P)	S ^RECALL("DATSCH",P,"TEXT")=T Q
SAVPP(T)	; practice mode: "2" consents on paper, "3" never asked, else the number of the patient list
	S ^RECALL("EINST","PP")=T Q
GETPP()	Q $G(^RECALL("EINST","PP"))
SDAT(T,P)	S ^RECALL("DATSCH",P)=T Q
GDAT(P)	Q $G(^RECALL("DATSCH",P))
SADGV(P)	Q $S($G(^RECALL("DATSCH",P))="True":1,1:0)
