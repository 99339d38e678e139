MPSS	; Stand-in: MPSS index documentation, ^MPSS(patient,$H day)=ten answers joined by "$&", ^MPSS(patient,day,"C")=1 when complete
	Q
saveDocumentation(P,D,V,C)	; D: $H day
	S ^MPSS(P,+D)=V,^MPSS(P,+D,"C")=C
	Q
getDocumentation(P,D)	; D: dd.mm.yyyy; the ten answers joined by "$&"
	N H S H=$$FUNC^%DATE($P(D,".",2)_"/"_$P(D,".",1)_"/"_$P(D,".",3))
	Q $G(^MPSS(P,+H),"$&$&$&$&$&$&$&$&$&")
getDates(P)	; "dd.mm.yyyy;complete" per documented day, oldest first, joined by "$&"
	N D,R S D="",R="" F  S D=$O(^MPSS(P,D)) Q:D=""  S R=R_$S(R="":"",1:"$&")_$ZD(D,"DD.MM.YEAR")_";"_$G(^MPSS(P,D,"C"),0)
	Q R
deleteDates(P,H,DK)	; H: $H of the day
	Q:'$D(^MPSS(P,+H))
	K ^MPSS(P,+H)
	D ADDTG^EVASRV(P,"MPSS",$H,"MPSS-Index vom "_$ZD(+H,"DD.MM.YEAR")_" gel|scht",DK)
	Q
ablage(P,D,S,DK)	; files the overall stage S of day D in the patient's record
	D ADDTG^EVASRV(P,"MPSS",+D_","_$P($H,",",2),"MPSS-Index vom "_$ZD(+D,"DD.MM.YEAR")_": Gesamtstadium "_$$TRIM(S),DK)
	Q
TRIM(X)	F  Q:$E(X)'=" "  S X=$E(X,2,$L(X))
	F  Q:$E(X,$L(X))'=" "  S X=$E(X,1,$L(X)-1)
	Q X
