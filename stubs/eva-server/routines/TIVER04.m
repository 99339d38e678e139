TIVER04	; Stand-in: patient data for the TI modules, from the patient file ^SD
	Q
GETPATNR(KVNR)	; the number of the patient with this insurant ID
	N P,R S P=0,R="" F  S P=$O(^SD(P)) Q:P=""  I P[".12",^SD(P)=KVNR S R=$P(P,".") Q
	Q R
GPNR(EIO)	; the patient whose NFD or DPE record the workplace is editing
	Q $P($G(^NFDMDATA("OBJINF",EIO),$G(^DPEDATA("OBJINF",EIO))),"^")
GDATEN(P)	; name$&first name$&birth date$&title$&name suffix$&prefix$&gender$&insurant ID
	N X S X=$G(^SD(P_".01"))
	Q $P(X,"$&")_"$&"_$P(X,"$&",2)_"$&"_$S($G(^SD(P_".02")):$ZD(^SD(P_".02"),"DD.MM.YEAR"),1:"")_"$&"_$P(X,"$&",3)_"$&"_$P(X,"$&",4)_"$&"_$P(X,"$&",5)_"$&"_$G(^SD(P_".06"))_"$&"_$G(^SD(P_".12"))
