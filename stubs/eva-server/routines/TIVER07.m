TIVER07	; Stand-in: the card holders of the HBAs a mandant may sign with
	Q
createChooseUserIds(MAN,EIO)	; the holders of the plugged HBAs of the mandant, "$&" between them
	N H,C,R S H="",R="" F  S H=$O(^PRM("TI","KARTE",H)) Q:H=""  S C=^(H) I $P(C,"<<",2)="HBA",$P($P(C,"<<",7),"$&")=MAN S R=R_$S(R="":"",1:"$&")_$P(C,"<<",3)
	Q R
