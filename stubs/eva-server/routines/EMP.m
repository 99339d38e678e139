EMP	; Stand-in: the eMP card operations (medication plan and consent on the eGK, cards and answers as in ^NFDM)
	; and the practice's medication plans (BMP) ^EMPDATA("MP",patient,number)=created_changed_workplace_stamp
	Q
readMediPlanDataFromCard(MAN,WP,SMCB,EGK,PIN)	;
	Q:$$CARD^NFDM(EGK,"EMPC")="" $$ANSWER^NFDM($$FAULT^NFDM(5102,"Auf der eGK ist keine Einwilligung zum eMP gespeichert"))
	Q $$READ^NFDM(SMCB,EGK,"EMP","ReadMPResponse","MPData","<EGKValid>true</EGKValid><EGKUsage>"_$$USAGE(EGK)_"</EGKUsage>")
writeMediPlanToCard(P,MAN,WP,D,T,SMCB,EGK,PIN)	;
	Q:$$CARD^NFDM(EGK,"EMPC")="" $$ANSWER^NFDM($$FAULT^NFDM(5102,"Auf der eGK ist keine Einwilligung zum eMP gespeichert"))
	Q $$WRITE^NFDM(P,D,T,SMCB,EGK,$NA(^EMPDATA("NFDM","EMP")),"EMP","WriteMPResponse")
readMediPlanConsentFromCard(MAN,WP,SMCB,EGK,PIN)	Q $$READ^NFDM(SMCB,EGK,"EMPC","ReadConsentResponse","ConsentData","<EGKValid>true</EGKValid>")
writeMediPlanConsentToCard(P,MAN,WP,D,T,SMCB,EGK)	Q $$WRITE^NFDM(P,D,T,SMCB,EGK,$NA(^EMPDATA("NFDM","EMPC")),"EMPC","WriteConsentResponse")
deleteMediPlanConsentFromCard(MAN,WP,SMCB,EGK)	; the revoked consent takes the medication plan with it
	N R S R=$$ERASE^NFDM(SMCB,EGK,"EMPC","DeleteConsentResponse")
	K:$$CARD^NFDM(EGK,"EMPC")="" ^PRM("TI","KARTE",EGK,"EMP")
	Q R
USAGE(EGK)	Q $L($$CARD^NFDM(EGK,"EMP"))*3\4*100\32768
getLastMediPlan(P)	Q $O(^EMPDATA("MP",P,""),-1)
getMediPlanData(P)	; the plans: number_created_changed_workplace_stamp, "$&" between them
	N N,R S N="",R="" F  S N=$O(^EMPDATA("MP",P,N)) Q:N=""  S R=R_$S(R="":"",1:"$&")_N_"_"_^(N)
	Q R
getLastMediPlanData(P)	N N S N=$O(^EMPDATA("MP",P,""),-1) Q:N="" ""  Q N_"_"_^EMPDATA("MP",P,N)
getAllergy(P,N)	Q:N="" ""  Q $G(^EMPDATA("MP",P,N,"allergie"))
writeMP(P,D,T,N,ALL,ST)	; the data of plan N as the eMP record P,D,T has them
	S:N="" N=$O(^EMPDATA("MP",P,""),-1)+1
	S ^EMPDATA("MP",P,N)=$P($G(^EMPDATA("MP",P,N),$ZD($H,"DD.MM.YEAR")),"_")_"_"_$ZD($H,"DD.MM.YEAR")_"_"_$P($G(^EMPDATA("MP",P,N)),"_",3)_"_"_ST
	S ^EMPDATA("MP",P,N,"allergie")=ALL,^EMPDATA("MP",P,N,"eMP")=D_"^"_T
	; the eMP document of the record, made from the patient, the plan and its medications, as the card will hold it
	N X,I,M,B S X="<?xml version='1.0' encoding='ISO-8859-15' standalone='yes'?><MP><Versicherten_ID>"_$G(^SD(P_".12"))_"</Versicherten_ID>"
	S X=X_"<Nachname>"_$$X^OBDSXML($P($G(^SD(P_".01")),"$&"))_"</Nachname><Vorname>"_$$X^OBDSXML($P($G(^SD(P_".01")),"$&",2))_"</Vorname>"
	S X=X_"<Mediplan_Nr>"_N_"</Mediplan_Nr><stempel>"_$$X^OBDSXML(ST)_"</stempel><Allergien>"_$$X^OBDSXML(ALL)_"</Allergien>"
	S I="" F  S I=$O(^NFDMDATA("MEDI","PLAN",P,I)) Q:I=""  S M=^(I),X=X_"<Medikament><Name>"_$$X^OBDSXML($P(M,$C(30)))_"</Name><PZN>"_$P(M,$C(30),2)_"</PZN><Dosierung>"_$$X^OBDSXML($P(M,$C(30),4))_"</Dosierung></Medikament>"
	S B=$$BAS64ENC^UTIL1(X_"</MP>") F I=1:1:$L(B)-1\4000+1 D storeData^TIVER08(P,D,T,$E(B,I-1*4000+1,I*4000),I)
	Q
