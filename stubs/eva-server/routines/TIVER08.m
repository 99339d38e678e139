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
