TIVER08	; Stand-in: eMP (medication plan) helpers of the client
	Q
getDataProfiles()	; eMP data profiles: ID and 7 values each, $C(31) between values, $C(30) between profiles
	N I,R S R="",I="" F  S I=$O(^EMPDATA("PROFILE",I)) Q:I=""  S R=R_$S(R="":"",1:$C(30))_^EMPDATA("PROFILE",I)
	Q R
setDataProfile(D)	; stores one profile; the ID -1 (new) gets the next number; returns the ID
	N ID S ID=$P(D,$C(31),1) S:(ID="")!(ID<0) ID=$I(^EMPDATA("PROFILE")) S $P(D,$C(31),1)=ID
	S ^EMPDATA("PROFILE",ID)=D
	Q ID
deleteDataProfile(ID)	K ^EMPDATA("PROFILE",ID)
	Q
getData(P)	Q $$RDATA^TIVER05($NA(^EMPDATA("NFDM","EMP")),P)
storeData(P,D,T,X,I)	D RSTORE^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,X,I) Q
setState(P,D,T,S)	D RSTATE^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,S) Q
setValidity(P,D,T,V)	D RVALID^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,V) Q
addHist(P,D,T,E)	D RHIST^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,E) Q
getHists(P,D,T)	Q $$RHISTS^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T)
getHistC(P,D,T,I)	Q $$RHISTC^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,I)
getLimit(P,D,T)	Q $$RLIM^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T)
getBase64(P,D,T,I)	Q $$RB64^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T,I)
delete(P,D,T)	Q $$RDEL^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D,T)
updateHistoryAndRecords(P,D1,T1,D2,T2)	D RMOVE^TIVER05($NA(^EMPDATA("NFDM","EMP")),P,D1,T1,D2,T2) Q
getDataConsent(P)	Q $$RDATA^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P)
storeDataConsent(P,D,T,X,I)	D RSTORE^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,X,I) Q
setStateConsent(P,D,T,S)	D RSTATE^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,S) Q
setValidityConsent(P,D,T,V)	D RVALID^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,V) Q
addHistConsent(P,D,T,E)	D RHIST^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,E) Q
getLastIndexOfHistoryConsent(P,D,T)	Q $$RHISTS^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T)
getHistoryRecordConsent(P,D,T,I)	Q $$RHISTC^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,I)
getLimitConsent(P,D,T)	Q $$RLIM^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T)
getBaseConsent64(P,D,T,I)	Q $$RB64^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T,I)
deleteConsentRecord(P,D,T)	Q $$RDEL^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D,T)
updateHistoryAndRecordsConsent(P,D1,T1,D2,T2)	D RMOVE^TIVER05($NA(^EMPDATA("NFDM","EMPC")),P,D1,T1,D2,T2) Q
createBMP(P,D,T,EIO)	; a medication plan of the practice (BMP) from the eMP record; answers its number
	N N Q:'$D(^EMPDATA("NFDM","EMP",P,D,T)) ""
	S N=$O(^EMPDATA("MP",P,""),-1)+1
	S ^EMPDATA("MP",P,N)=$ZD($H,"DD.MM.YEAR")_"_"_$ZD($H,"DD.MM.YEAR")_"_"_EIO_"_"_$G(^EMPDATA("MP",P,N-1,"stempel")),^EMPDATA("MP",P,N,"eMP")=D_"^"_T
	Q N
