TICURLRequest	; Stand-in: answers a Konnektor request from ^EPA2 instead of sending it.
	; The SOAP answer goes to a file in evaext; the result is "0>>>>/evaext/<file>".
	Q
performRequest(WP,SRV,FN,TO,REQ,FLAG,VER)	;
	N A,K,I
	F I=1:1:$L(REQ,$C(31)) S K=$P($P(REQ,$C(31),I),"="),A(K)=$P($P(REQ,$C(31),I),"=",2,99)
	Q "0>>>>/evaext/"_$$FILE($$BODY(FN,.A))
FILE(BODY)	; writes the SOAP envelope, returns the file name
	N F,D S D=$ZDIR_"evaext/" ZSYSTEM "mkdir -p "_D
	S F="epa2-"_$J_"-"_$P($H,",",2)_"-"_$R(100000)_".xml"
	O D_F:(NEWVERSION) U D_F
	W "<?xml version=""1.0"" encoding=""UTF-8""?><s:Envelope xmlns:s=""http://www.w3.org/2003/05/soap-envelope""><s:Body>",$$UTF8(BODY),"</s:Body></s:Envelope>"
	C D_F
	Q F
UTF8(S)	; the 7-bit umlauts of the seeded records as UTF-8 (what the TI-Dienst stores is UTF-8 already)
	N I,C,R,X S R="",X=$C(195,132,195,150,195,156,195,164,195,182,195,188,195,159,194,167)
	F I=1:1:$L(S) S C=$F("[\]{|}~@",$E(S,I))-1,R=R_$S(C>0:$E(X,C*2-1,C*2),1:$E(S,I))
	Q R
FAULT(T)	Q "<s:Fault><s:Reason><s:Text>"_T_"</s:Text></s:Reason></s:Fault>"
OK(N)	Q "<"_N_"><Status><Result>OK</Result></Status></"_N_">"
BODY(FN,A)	;
	N K,B,X,H S K=$G(A("KVNR")),B=""
	I FN="GetHomeCommunityID" Q:$G(^EPA2("account",K,"hcid"))="" $$FAULT("Kein Aktenkonto zu "_K) Q "<GetHomeCommunityIDResponse><HomeCommunityID>"_^EPA2("account",K,"hcid")_"</HomeCommunityID></GetHomeCommunityIDResponse>"
	I FN="ActivateAccount" Q:'$D(^EPA2("account",K)) $$FAULT("Kein Aktenkonto zu "_K) S ^EPA2("account",K,"status")="ACTIVATED" Q $$OK("RequestFacilityAuthorizationResponse")
	I FN="GetCards" D  Q "<GetCardsResponse><Cards>"_B_"</Cards></GetCardsResponse>"
	. S H="" F  S H=$O(^EPA2("card",H)) Q:H=""  S X=^EPA2("card",H) D
	. . S B=B_"<Card><CardHandle>"_H_"</CardHandle><CardType>"_$P(X,"^")_"</CardType>"
	. . S:$P(X,"^")="SMC-B" B=B_"<CardHolderName>"_$P(X,"^",2)_"</CardHolderName>"
	. . S:$P(X,"^")="EGK" B=B_"<Kvnr>"_$P(X,"^",2)_"</Kvnr>"
	. . S B=B_"</Card>"
	I FN="ReadCardCertificate" Q:$G(^EPA2("card",$G(A("HANDLE")),"cert"))="" $$FAULT("Kein Zertifikat") Q "<ReadCardCertificateResponse><X509Certificate>"_^EPA2("card",A("HANDLE"),"cert")_"</X509Certificate></ReadCardCertificateResponse>"
	I FN="RequestFacilityAuthorization" Q:'$D(^EPA2("account",K)) $$FAULT("Kein Aktenkonto zu "_K) S ^EPA2("authorization",K)=$G(A("EXP")) Q $$OK("RequestFacilityAuthorizationResponse")
	I FN="GetAuthorizationList" D  Q "<GetAuthorizationListResponse>"_B_"</GetAuthorizationListResponse>"
	. S X="" F  S X=$O(^EPA2("authorization",X)) Q:X=""  S B=B_"<AuthorizationEntry><RecordIdentifier><InsurantId extension="""_X_"""/></RecordIdentifier><ValidTo>"_^EPA2("authorization",X)_"</ValidTo></AuthorizationEntry>"
	I FN="GetAuthorizationState" Q "<GetAuthorizationStateResponse>"_$S($G(^EPA2("authorization",K))="":"",1:"<AuthorizedApplication><ApplicationName>ePA</ApplicationName><ValidTo>"_^EPA2("authorization",K)_"</ValidTo></AuthorizedApplication>")_"</GetAuthorizationStateResponse>"
	I FN="GetAll" D  Q "<AdhocQueryResponse status=""urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success""><RegistryObjectList>"_B_"</RegistryObjectList></AdhocQueryResponse>"
	. S X="" F  S X=$O(^EPA2("doc",K,X)) Q:X=""  S H="" F  S H=$O(^EPA2("doc",K,X,H)) Q:H=""  S B=B_^EPA2("doc",K,X,H)
	Q $$FAULT("Operation "_FN_" nicht unterstuetzt")
