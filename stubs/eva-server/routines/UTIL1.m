UTIL1	; Stand-in: passwords are kept as hex digits (reversible encoding, no encryption)
	Q
PASSENC(X)	N I,E S E="" F I=1:1:$L(X) S E=E_$E("0123456789ABCDEF",$A(X,I)\16+1)_$E("0123456789ABCDEF",$A(X,I)#16+1)
	Q E
PASSDEC(X)	N I,D S D="" F I=1:2:$L(X) S D=D_$C($F("0123456789ABCDEF",$E(X,I))-2*16+$F("0123456789ABCDEF",$E(X,I+1))-2)
	Q D
GUID()	; a random GUID (8-4-4-4-12 hex digits)
	N G,I S G="" F I=1:1:32 S G=G_$E("0123456789abcdef",$R(16)+1) S:I=8!(I=12)!(I=16)!(I=20) G=G_"-"
	Q G
MAILID(U)	; a new mail ID, unique over all mail folders
	Q $I(^MAILI("ID"))
BAS64ENC(S)	; the Base64 data of the text S
	N T,R,I,A,B,C,X S T="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",R=""
	F I=1:3:$L(S) S A=$A(S,I),B=$A(S,I+1),C=$A(S,I+2),X=A*65536+($S(B<0:0,1:B)*256)+$S(C<0:0,1:C) D
	. S R=R_$E(T,X\262144+1)_$E(T,X\4096#64+1)_$S(B<0:"=",1:$E(T,X\64#64+1))_$S(C<0:"=",1:$E(T,X#64+1))
	Q R
BAS64DEC(X)	; the text of the Base64 data X
	N A,R,I,B,N,C S A="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",R="",B=0,N=0
	F I=1:1:$L(X) S C=$F(A,$E(X,I))-2 I C'<0 S B=B*64+C,N=N+6 I N'<8 S N=N-8,R=R_$C(B\(2**N)),B=B#(2**N)
	Q R
GETVAL(G)	; the value of the global node named by G ("" when it has none); a value of 255 characters
	; goes on in the sub-nodes 1, 2, ... (long values are stored in pieces of 255)
	N R,I S R=$G(@G) Q:$L(R)'=255 R
	F I=1:1 Q:'($D(@G@(I))#2)  S R=R_@G@(I)
	Q R
SETVAL(G,V)	; stores V in the global node named by G as GETVAL reads it: the first 255 characters in the node,
	; the rest in pieces of 255 in the sub-nodes 1, 2, ... (the node's old pieces are removed)
	N I K @G S @G=$E(V,1,255) F I=1:1:$L(V)-1\255 S @G@(I)=$E(V,I*255+1,I*255+255)
	Q
