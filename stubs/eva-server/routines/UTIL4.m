UTIL4	; Stand-in: copies a range of the first-level subscripts of a global into ^K200(handle,...); answers the handle
	Q
ORDERP(GL,S,DIR,N)	; N (all if <1) entries of GL, from S (from the end if "") towards the lower subscripts
	N K,H,C S H=$I(^K200),C=0,K=$S(S="":"",1:S+1)
	F  S K=$O(@GL@(K),-1) Q:K=""  Q:N>0&(C'<N)  M ^K200(H,K)=@GL@(K) S C=C+1
	Q $S(C:H,1:"")
ORDERR(GL,S,E)	; all entries of GL with S <= subscript <= E
	N K,H,C S H=$I(^K200),C=0,K=S-1
	F  S K=$O(@GL@(K)) Q:K=""  Q:K>E  M ^K200(H,K)=@GL@(K) S C=C+1
	Q $S(C:H,1:"")
