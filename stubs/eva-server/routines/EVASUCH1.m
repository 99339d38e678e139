EVASUCH1	; Stand-in: categories of the case-file search, ^PRM("SUCHE","KAT",Kuerzel)=Bezeichnung, hidden ones in ^PRM("SUCHE","BLOCK")
	Q
GETKATS()	; "1 Bezeichnung$&Kuerzel" then per category "$&Bezeichnung$&Kuerzel"
	N K,R S R="1 Bezeichnung$&Kuerzel",K=""
	F  S K=$O(^PRM("SUCHE","KAT",K)) Q:K=""  S R=R_"$&"_^(K)_"$&"_K
	Q R
GETBLOCK()	; "1 " then the hidden categories, separated by "$&"
	N B,I,R S B=$G(^PRM("SUCHE","BLOCK")),R="1 "
	F I=1:1:$L(B) S R=R_$S(I>1:"$&",1:"")_$E(B,I)
	Q R
SETBLOCK(X)	; X: the Kuerzel of the hidden categories, one character each
	S ^PRM("SUCHE","BLOCK")=X
	Q
