EPA2Request	; Stand-in: builds the ePA requests for performRequest^TICURLRequest.
	; A request is the operation's arguments joined by $C(31); performRequest answers it from ^EPA2.
	Q
getHomeCommunityID(EP,TG,MAN,CS,WP,KVNR)	Q $$REQ("KVNR",KVNR)
activateAccount(EP,TG,MAN,CS,WP,KVNR,HCID,EGK)	Q $$REQ("KVNR",KVNR)
getCards(TG,MAN,CS,WP,TYP)	Q $$REQ("MANDANT",MAN)
readCardCertificate(TG,MAN,CS,WP,HDL)	Q $$REQ("HANDLE",HDL)
requestFacilityAuthorization(EP,TG,MAN,CS,WP,KVNR,HCID,EGK,ORG,PAT,EXP,NORM,EXT)	Q $$REQ("KVNR",KVNR,"EXP",EXP)
getAuthorizationList(EP,TG,MAN,CS,WP)	Q $$REQ("MANDANT",MAN)
getAuthorizationState(EP,TG,MAN,CS,WP,KVNR,HCID)	Q $$REQ("KVNR",KVNR)
getAll(EP,MAN,CS,WP,KVNR,HCID)	Q $$REQ("KVNR",KVNR)
REQ(K1,V1,K2,V2)	Q K1_"="_V1_$S($D(K2):$C(31)_K2_"="_V2,1:"")
