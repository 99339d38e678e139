PALAnonymization	; Stand-in: regular expressions of the PAL anonymisation profiles
	; ^PALI("ANONYM","profile",p,"regex",name)=regex, ...,name,"TG")=excluded text groups;
	; while the PAL CSV export runs (^PALI("ANONYM","EXPORT") set) changes are refused with 0
	Q
getRegex(P)	; name US regex US text groups, records separated by RS
	N N,R S N="",R=""
	F  S N=$O(^PALI("ANONYM","profile",P,"regex",N)) Q:N=""  D
	. S R=R_$S(R="":"",1:$C(30))_N_$C(31)_^PALI("ANONYM","profile",P,"regex",N)_$C(31)_$G(^(N,"TG"))
	Q R
editRegex(P,O,N,R,TG)	; replaces the expression O by N (O="": new); without N, O is deleted; 1 = done
	Q:$D(^PALI("ANONYM","EXPORT")) 0
	K:O'="" ^PALI("ANONYM","profile",P,"regex",O)
	I $G(N)'="" S ^PALI("ANONYM","profile",P,"regex",N)=R,^(N,"TG")=$G(TG)
	Q 1
