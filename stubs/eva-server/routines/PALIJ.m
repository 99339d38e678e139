PALIJ	; Stand-in: which patient lists hold a patient; patient P is on list n while ^PALI("LI",n,"PAT",P) exists
	Q
SET(EIO,P,X)	; "n,m,..." the lists of patient P
	N N,R S N="",R="" F  S N=$O(^PALI("LI",N)) Q:N=""  I $D(^PALI("LI",N,"PAT",P)) S R=R_$S(R="":"",1:",")_N
	Q R
PALIBEF(EIO,P,N)	; the command that opens list N
	Q $G(^PALI("LI",N,"BEFEHL"))
