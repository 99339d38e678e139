RLV2	; Stand-in: Scheine of a patient and the parameters of the Radiologie-Leistung
	Q
getScheine(P)	; Scheine of this quarter ^SD(P.36,yyyyq)="KR,ZB": "nr$?type$?insurance$?q/yyyy" joined by ";", then "$SPLIT?"
	N Q,X,I,R S Q=$ZD($H,"YEAR")_($ZD($H,"MM")-1\3+1),X=$G(^SD(P_".36",Q)),R=""
	F I=1:1:$L(X,",") I $P(X,",",I)'="" S R=R_$S(R="":"",1:";")_I_"$?"_$P(X,",",I)_"$?"_$G(^SD(P_".11"))_"$?"_$E(Q,5)_"/"_$E(Q,1,4)
	Q R_"$SPLIT?"
