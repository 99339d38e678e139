Stechuhr	; Stand-in: the time clock (Kommen/Gehen) of the Zeiterfassung, see Zeiterfassung.m
	Q
kommen(K)	D BUCH(K,"Kommen") Q
gehen(K)	D BUCH(K,"Gehen") Q
BUCH(K,A)	N D,T S D=+$H,T=$P($H,",",2)
	S:'$D(^ZEITERFASSUNG("stechuhr",K,D,"worktimeProfile")) ^("worktimeProfile")=$G(^ZEITERFASSUNG("parameter","user",K,"arbeitszeitProfile"))
	S ^ZEITERFASSUNG("stechuhr",K,D,"t",T)=A D RECALC^Zeiterfassung(K) Q
getInitialValues(K)	; clocked in (1/0)$&worked seconds today$&time of the last booking$&balance
	N T D RECALC^Zeiterfassung(K) S T=$O(^ZEITERFASSUNG("stechuhr",K,+$H,"t",""),-1)
	Q $$isLoggedIn^Zeiterfassung(K)_"$&"_$$IST^Zeiterfassung(K,+$H)_"$&"_$S(T="":"",1:$E($$TIME^Zeiterfassung(T),1,5))_"$&"_$G(^ZEITERFASSUNG("stechuhr",K,"saldo"))
