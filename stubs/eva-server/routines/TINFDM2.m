TINFDM2	; Stand-in: card list, QES of the NFD and the NFD/DPE write of the NFDM curl path (cards as in ^NFDM)
	Q
callGetCards(WP,T,USER,CT,M)	; "0>>>>" and the cards, ">>" between them
	Q $$callGetCards^KIMUTIL(WP,T,USER,CT,M)
callNFDSIG(MAN,CS,WP,CARD,USER,DID,P,D,T)	; QES with the HBA CARD: the record's SignatureArzt gets the signature
	N G,X,I,S,E S G=$NA(^NFDMDATA("NFDM","NFD",P,D,T))
	Q:$P($G(^PRM("TI","KARTE",CARD)),"<<",2)'="HBA" "-188>>4008<<Der HBA "_CARD_" ist nicht gesteckt"
	Q:'$D(@G@("BASE64")) "-150>>Der Datensatz vom "_D_" "_T_" ist nicht vorhanden"
	S X="",I="" F  S I=$O(@G@("BASE64",I)) Q:I=""  S X=X_@G@("BASE64",I)
	S X=$$DEC^NFDM(X),E=$S(X["<ns2:SignatureArzt":"ns2:SignatureArzt",1:"SignatureArzt")
	Q:X'[("<"_E) "-150>>Der Datensatz enth{lt kein Element SignatureArzt"
	S S=$$BAS64ENC^UTIL1("QES "_USER_" "_CARD_" "_D_" "_T_" "_$L(X))
	I X[("<"_E_"/>") S X=$P(X,"<"_E_"/>")_"<"_E_">"_S_"</"_E_">"_$P(X,"<"_E_"/>",2,99)
	E  S X=$P(X,"<"_E_">")_"<"_E_">"_S_"</"_E_">"_$P($P(X,"<"_E_">",2,99),"</"_E_">",2,99)
	S X=$$BAS64ENC^UTIL1(X) K @G@("BASE64")
	F I=1:1:$L(X)+254\255 S @G@("BASE64",I)=$E(X,I-1*255+1,I*255)
	D RHIST^TIVER05($NA(^NFDMDATA("NFDM","NFD")),P,D,T,"signiert")
	Q "0>>>>Der Notfalldatensatz wurde mit dem HBA von "_$P(^PRM("TI","KARTE",CARD),"<<",3)_" signiert."
callWriteDocument(P,MAN,EIO,D,T,SMCB,EGK,TYP)	; NFD or DPE P,D,T to the eGK; "0>>>>message" or "code>>message"
	N R,G S G=$S(TYP="DPE":$NA(^DPEDATA("NFDM","DPE")),1:$NA(^NFDMDATA("NFDM","NFD")))
	S R=$$CHECK^NFDM(SMCB,EGK) Q:R'="" "-188>>"_$P($P(R,"<ErrorText>",2),"</ErrorText>")
	Q:$P(^PRM("TI","KARTE",EGK),"<<",8)'=$G(^SD(P_".12")) "-188>>Die gesteckte eGK geh|rt nicht zum Patienten "_P
	Q:'$D(@G@(P,D,T,"BASE64")) "-150>>Der Datensatz vom "_D_" "_T_" ist nicht vorhanden"
	K ^PRM("TI","KARTE",EGK,TYP) M ^PRM("TI","KARTE",EGK,TYP)=@G@(P,D,T,"BASE64")
	Q "0>>>>Der Datensatz wurde auf die eGK geschrieben."
