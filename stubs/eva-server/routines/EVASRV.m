EVASRV	; Stand-in: server side of the Java coupling interface (session loop and the helpers the connector calls)
	Q
LOOP	; one client session: reads requests "<n>" LF, "<length>" LF code, n times "<length>" LF value,
	; runs the code with the values in %EVAV(1..n), then writes $C(2,3)"EVAOK" or $C(2,3)"EVAERR:"message, LF
	N %EVAN,%EVAC,%EVAI
	S TA=$ZD($H,"DDMMYY"),TAJ=$ZD($H,"YEARMMDD") ; today, as the session's log-in sets it
	U $P:(NOWRAP:WIDTH=1048576)
	S $ZT=""
	W $C(2,3),"EVAOK",!
NEXT	R %EVAN Q:$ZEOF  S %EVAC=$$RD
	K %EVAV F %EVAI=1:1:%EVAN S %EVAV(%EVAI)=$$RD
	S $ET="S $EC="""" ZG "_$ZL_":FEHL^EVASRV"
	X %EVAC
	U $P W $C(2,3),"EVAOK",!
	G NEXT
FEHL	U $P W $C(2,3),"EVAERR:",$P($ZS,",",3,999),!
	G NEXT
RD()	; a value of "<length>" LF characters; a LF inside ends READ early and is put back
	N L,V,P R L S L=+L,V="" Q:'L ""
	F  R P#(L-$L(V)) S V=V_P Q:$L(V)'<L  S V=V_$C(10) Q:$L(V)'<L
	Q V
GET(B,T)	; nodes of @B down to T levels below it (B included): per node the number of subscripts,
	; then length,text of each subscript and of the value, separated by "," and ended by ";"
	N R,Q,I S Q=$QL(B),R=B
	I $D(@R)#2 D GETW
	F  S R=$Q(@R) Q:R=""  Q:$NA(@R,Q)'=B  I $QL(R)-Q'>T D GETW
	Q
GETW	W $QL(R)-Q F I=Q+1:1:$QL(R) W ",",$L($QS(R,I)),",",$QS(R,I)
	W ",",$L(@R),",",@R,";"
	Q
MYEIO(H)	; workplace number of a client computer: ^PRM("EIO",host), else the first workplace
	Q:$G(^PRM("EIO",H)) ^PRM("EIO",H)
	Q $O(^PRM("DEVVT",299))
SUCHE(S,M)	; patient numbers for "Name Vorname [DD.MM.YYYY]", separated by ","; M: 2 = at most 100 hits
	N P,N,V,G,X,Y,E,K S E="",K=0
	S N=$$UP($P(S," ")),V=$$UP($P(S," ",2)),G=$P(S," ",3)
	S X=0 F  S X=$O(^SD(X)) Q:X=""  Q:K'<100  I X#1=.01 S P=X\1,Y=^SD(X) D
	. Q:$E($$UP($P(Y,"$&")),1,$L(N))'=N  Q:$E($$UP($P(Y,"$&",2)),1,$L(V))'=V
	. I G'="" Q:$ZD(+$G(^SD(P_".02")),"DD.MM.YEAR")'=G
	. S E=E_$S(E="":"",1:",")_P,K=K+1
	Q E
UP(X)	Q $TR(X,"abcdefghijklmnopqrstuvwxyz{|}","ABCDEFGHIJKLMNOPQRSTUVWXYZ[\]")
ADDTG(P,TG,H,T,DK)	; entry in the text group TG of the patient's record: ^SD(P,"TG",day,n)=time$&group$&abbreviation$&text
	N N S N=$O(^SD(P,"TG",+H,""),-1)+1
	S ^SD(P,"TG",+H,N)=$P(H,",",2)_"$&"_TG_"$&"_DK_"$&"_T
	Q
MESS(R,S,T,U)	; message T from workplace S for workplace R: ^MESS(R,$H,...)
	N H S H=$H
	S ^MESS(R,H,"ABSENDER")=S,^MESS(R,H,"NACHRICHT")=T,^MESS(R,H,"DRINGEND")=U
	Q
DIRECT(P,C)	; EVADirect command C to the clients whose listener name matches the pattern P (handed to the relay by the session)
	N D S D=$IO U $P W $C(2,4),P,$C(9),C,! U D
	Q
