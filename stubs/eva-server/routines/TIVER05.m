TIVER05	; Stand-in: addresses of the TI client (TI-Dienst) and the Konnektor, from ^PRM("TI",...)
	Q
GETSERVERIP(EIO)	Q $G(^PRM("TI","TICLIENT","IP"),"127.0.0.1")
GETSERVERPORT()	Q $G(^PRM("TI","TICLIENT","PORT"))
getKonnektorIP(EIO)	Q $G(^PRM("TI","KONNEKTOR","IP1"))
getDataProfiles()	; NFDM data profiles: ID and 12 values each, $C(31) between values, $C(30) between profiles
	N I,R S R="",I="" F  S I=$O(^NFDMDATA("PROFILE",I)) Q:I=""  S R=R_$S(R="":"",1:$C(30))_^NFDMDATA("PROFILE",I)
	Q R
getDataProfile(ID)	Q $G(^NFDMDATA("PROFILE",ID))
setDataProfile(D)	; stores one profile; the ID -1 (new) gets the next number; returns the ID
	N ID S ID=$P(D,$C(31),1) S:(ID="")!(ID<0) ID=$I(^NFDMDATA("PROFILE")) S $P(D,$C(31),1)=ID
	S ^NFDMDATA("PROFILE",ID)=D
	Q ID
deleteDataProfile(ID)	K ^NFDMDATA("PROFILE",ID)
	Q
getKonnektorIpForId(KID)	; the address of Konnektor KID (^PRM("TI","KONNEKTOR","ID",KID,"IP"), else the first Konnektor)
	Q $G(^PRM("TI","KONNEKTOR","ID",KID,"IP"),$G(^PRM("TI","KONNEKTOR","IP1")))
