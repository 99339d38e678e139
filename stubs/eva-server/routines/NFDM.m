NFDM	; Stand-in: the NFDM card operations (NFD and DPE on the eGK) and the medication lookups of the NFD forms.
	; The cards are those of ^PRM("TI","KARTE",handle) ("<<" fields as the Konnektor lists them); what an eGK
	; holds is ^PRM("TI","KARTE",handle,application,n) in base64 pieces. Each operation answers as the
	; Konnektor's SOAP response would, written to evaext/nfdm/result_<n>.xml with the <n>.log of the call.
	Q
callPINVERY(MAN,EIO,CARD)	; the PIN is entered at the card terminal
	Q $$callVerifyPin^KIMUTIL("","","",CARD)
readEmergencyDataFromCard(MAN,EIO,SMCB,EGK,ACC)	Q $$READ(SMCB,EGK,"NFD","ReadNFDResponse","NFDDocument")
writeEmergencyDataToCard(P,MAN,EIO,D,T,SMCB,EGK)	Q $$WRITE(P,D,T,SMCB,EGK,$NA(^NFDMDATA("NFDM","NFD")),"NFD","WriteNFDResponse")
deleteEmergencyDataFromCard(MAN,EIO,SMCB,EGK)	Q $$ERASE(SMCB,EGK,"NFD","EraseNFDResponse")
readPersonalConsentFromCard(MAN,EIO,SMCB,EGK,ACC)	Q $$READ(SMCB,EGK,"DPE","ReadDPEResponse","DPEDocument")
writePersonalConsentToCard(P,MAN,EIO,D,T,SMCB,EGK)	Q $$WRITE(P,D,T,SMCB,EGK,$NA(^DPEDATA("NFDM","DPE")),"DPE","WriteDPEResponse")
deletePersonalConsentFromCard(MAN,EIO,SMCB,EGK)	Q $$ERASE(SMCB,EGK,"DPE","EraseDPEResponse")
CHECK(SMCB,EGK)	; "" when the SMC-B is verified and the eGK is plugged, else the SOAP fault
	Q:$P($G(^PRM("TI","KARTE",SMCB)),"<<",2)'="SMC-B" $$FAULT(4008,"Die SMC-B "_SMCB_" ist nicht gesteckt")
	Q:$P(^PRM("TI","KARTE",SMCB),"<<",5)'="VERIFIED" $$FAULT(4085,"Die PIN der SMC-B ist nicht verifiziert")
	Q:$P($G(^PRM("TI","KARTE",EGK)),"<<",2)'="EGK" $$FAULT(4008,"Die eGK "_EGK_" ist nicht gesteckt")
	Q ""
READ(SMCB,EGK,A,N,E,X)	; the data of application A of the eGK in element E of response N (X: more elements)
	N F,B S F=$$CHECK(SMCB,EGK) Q:F'="" $$ANSWER(F)
	S B=$$CARD(EGK,A) Q:B="" $$ANSWER($$FAULT(5101,"Auf der eGK sind keine Daten der Anwendung "_A_" gespeichert"))
	Q $$ANSWER($$OK(N,$G(X)_"<"_E_">"_B_"</"_E_">"))
WRITE(P,D,T,SMCB,EGK,G,A,N)	; the record P,D,T of G goes to application A of the eGK
	N F S F=$$CHECK(SMCB,EGK) Q:F'="" $$ANSWER(F)
	Q:$P(^PRM("TI","KARTE",EGK),"<<",8)'=$G(^SD(P_".12")) $$ANSWER($$FAULT(4201,"Die gesteckte eGK geh|rt nicht zum Patienten "_P))
	Q:'$D(@G@(P,D,T,"BASE64")) $$ANSWER($$FAULT(4202,"Der Datensatz vom "_D_" "_T_" ist nicht vorhanden"))
	K ^PRM("TI","KARTE",EGK,A) M ^PRM("TI","KARTE",EGK,A)=@G@(P,D,T,"BASE64")
	Q $$ANSWER($$OK(N))
ERASE(SMCB,EGK,A,N)	N F S F=$$CHECK(SMCB,EGK) Q:F'="" $$ANSWER(F)
	K ^PRM("TI","KARTE",EGK,A) Q $$ANSWER($$OK(N))
CARD(H,A)	; the base64 data of application A on card H
	N I,X S X="",I="" F  S I=$O(^PRM("TI","KARTE",H,A,I)) Q:I=""  S X=X_^(I)
	Q X
FAULT(C,T)	Q "<soap:Fault><faultstring>"_T_"</faultstring><detail><Error><Trace><Code>"_C_"</Code><ErrorText>"_T_"</ErrorText></Trace></Error></detail></soap:Fault>"
OK(N,X)	Q "<"_N_"><Status><Result>OK</Result></Status>"_$G(X)_"</"_N_">"
ANSWER(BODY)	; writes the SOAP answer and the log of the call; "0>>>>/evaext/nfdm/result_<n>.xml"
	N D,N,F S D=$ZDIR_"evaext/nfdm/" ZSYSTEM "mkdir -p "_D
	S N=$J_"-"_$P($H,",",2)_"-"_$R(100000),F=D_"result_"_N_".xml"
	O F:(NEWVERSION) U F W "<?xml version=""1.0"" encoding=""UTF-8""?><soap:Envelope xmlns:soap=""http://www.w3.org/2003/05/soap-envelope""><soap:Body>",BODY,"</soap:Body></soap:Envelope>",! C F
	S F=D_N_".log" O F:(NEWVERSION) U F W "< HTTP/1.1 ",$S(BODY["Fault>":"500 Internal Server Error",1:"200 OK"),! C F
	Q "0>>>>/evaext/nfdm/result_"_N_".xml"
DEC(X)	; the bytes of base64 X
	N T,R,I,N,J,C S T="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",R="",X=$TR(X,$C(10,13,32))
	F I=1:4:$L(X) D
	. S N=0 F J=0:1:3 S C=$E(X,I+J),N=N*64+$S(C="=":0,C="":0,1:$F(T,C)-2)
	. S R=R_$C(N\65536)_$S($E(X,I+2)="=":"",1:$C(N\256#256))_$S($E(X,I+3)="=":"",1:$C(N#256))
	Q R
getMedisFromFallakte(P)	; the medications of the patient's file: name, PZN, date, dosage ($C(30) between), $C(4) between them
	Q $$MEDIS(P,"FALLAKTE")
getMedisFromMedicationPlan(P)	Q $$MEDIS(P,"PLAN")
getMedicationsOfPatient(P)	Q $$MEDIS(P,"FALLAKTE")
MEDIS(P,Q)	N I,R S I="",R="" F  S I=$O(^NFDMDATA("MEDI",Q,P,I)) Q:I=""  S R=R_$S(R="":"",1:$C(4))_^(I)
	Q R
getMedicationInfoByPZN(PZN)	; the agents (amount $C(29) name), dosage form, strength of the medication with this PZN, $C(30) between them
	Q $G(^NFDMDATA("PZN",PZN))
