FORPKIM	; Stand-in: KIM recipients of e-prescriptions from the address book ^VZD("categories","eRezept",index,attribute)
	Q
getRecipients(P)	; the recipient kept for patient P (^SD(P.348,"eRP-Empf") = its index) into ^K200(id,index,attribute); answers the id
	N ID,X S ID=$$GETID^UTIL2(),X=$G(^SD(P+.348,"eRP-Empf")) M:X'="" ^K200(ID,X)=^VZD("categories","eRezept",X)
	Q ID
insertKimAddressERezept(L,X,DK)	; the prescriptions L ("type^index,index") are sent to the address book entry X (its preferred mail): "0>>>>"
	N E,I,T S E=$G(^VZD("categories","eRezept",X,"preferredMail")) S:E="" E=$G(^VZD("categories","eRezept",X,"mail"))
	Q:E="" "1>>Der Eintrag "_X_" des Adressbuchs hat keine KIM-Adresse" S T=$P(L,"^")
	F I=1:1:$L($P(L,"^",2),",") S X=$P($P(L,"^",2),",",I) I X'="",$D(^ERP(T,X)) S ^ERP(T,X,"to")=E
	Q "0>>>>"
