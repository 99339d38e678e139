QINPAKZ	; Stand-in: the Arztkennzeichen (AKZ) of the practice, each one character, from ^PRM("AZ",AKZ)
	Q
AKZCH()	; all one-character AKZ in one string, e.g. "AB"
	N A,R S A="",R="" F  S A=$O(^PRM("AZ",A)) Q:A=""  S:$L(A)=1 R=R_A
	Q R
