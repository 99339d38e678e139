MPASSP	; Stand-in: data of the Marcumar pass
	; ^MPASS(pid,n)=row "date$?quick$?inr$?mo..so$?sum$?unit$?remark$?scheme", ^MPASS(pid,"ZIELINR"/"MEDIKAMENT"/"DIAGNOSE")
	; ^MPASSN(date,n)=row without date (rows of this session, for the record), ^MPASSWM(pid,n)="name;mo..so;unit;created" dose schemes
	; ^MARCP(lab name)=^LABOR column of Quick/INR, ^DP(pid,n)/^DDP(pid,n)="[P]yymmdd#certainty#text (ICD)" diagnoses/permanent diagnoses
	; ^ICD10(chapter,"code-code # group",code)=text, ^ICD10(chapter,group,code,n)="code # sub # text" the ICD catalogue
	Q
TEMIND(D)	; last index of the session rows of date D
	Q +$O(^MPASSN(D,""),-1)
GETDATA	; writes the session rows as "date$?row", separated by "&"
	N D,I,R S R="",D=""
	F  S D=$O(^MPASSN(D)) Q:D=""  S I="" F  S I=$O(^MPASSN(D,I)) Q:I=""  S R=R_$S(R="":"",1:"&")_D_"$?"_^(I)
	W R
	Q
GETLDAT(P,M)	; lab values of the patient for Quick (M=1) or INR (M=2) as "(millis;value)" separated by "#"
	N C,D,V,R,N S R="",N=$G(^PRM("MPASS",$S(M=1:"QUICK",1:"INR"))) S:N="" N=" " S C=$G(^MARCP(N)) Q:C="" ""
	S D="" F  S D=$O(^LABOR(P,D)) Q:D=""  S V=$P($G(^LABOR(P,D,C)),"$&") I V'="" S R=R_$S(R="":"",1:"#")_"("_($$DAY(D)*86400000)_";"_V_")"
	Q R
DAY(D)	; days since 1.1.1970 of yymmdd
	N Y,M,T,E S D=$TR($J(D,6)," ","0"),Y=$E(D,1,2),M=+$E(D,3,4),T=+$E(D,5,6)
	S Y=Y+$S(Y>($E($ZD($H,"YEAR"),3,4)+20):1900,1:2000)
	S:M'>2 Y=Y-1 S E=Y\400
	Q E*146097+((Y-(E*400))*365)+((Y-(E*400))\4)-((Y-(E*400))\100)+((153*(M+$S(M>2:-3,1:9))+2)\5)+T-1-719468
GETPD(P)	; diagnoses "D..." and permanent diagnoses "DD..." of the patient, separated by "&"
	N I,R S R="",I=""
	F  S I=$O(^DP(P,I)) Q:I=""  S R=R_$S(R="":"",1:"&")_"D"_^(I)
	F  S I=$O(^DDP(P,I)) Q:I=""  S R=R_$S(R="":"",1:"&")_"DD"_^(I)
	Q R
SVINGLB(P,S)	; stores a table row as the next row of the patient
	N I,L S L=0,I="" F  S I=$O(^MPASS(P,I)) Q:I=""  S:I=+I L=I
	S ^MPASS(P,L+1)=S
	Q L+1
SVSCHM(P,S)	; stores a dose scheme "name;mo..so;unit;created"
	Q:S="" 0
	N I S I=$O(^MPASSWM(P,""),-1)+1,^MPASSWM(P,I)=S
	Q I
LDSCHM(P)	; the schemes of the patient as "n;name;mo..so;unit;created", separated by "!"
	N I,R S R="",I=""
	F  S I=$O(^MPASSWM(P,I)) Q:I=""  S R=R_$S(R="":"",1:"!")_I_";"_^(I)
	Q R
DELSCHM(P)	K ^MPASSWM(P) Q
ICDKAP()	Q $$LIST($NA(^ICD10))
ICDGRP(K)	Q $$LIST($NA(^ICD10(K)))
ICDSGRP(K,G)	; "code # text" of the codes of a group
	N S,R S R="",S=""
	F  S S=$O(^ICD10(K,G,S)) Q:S=""  S R=R_$S(R="":"",1:"&")_S_" # "_^(S)
	Q R
ICDTXT(K,G,S)	; "code # sub # text" of a code
	N I,R S R="",I=""
	F  S I=$O(^ICD10(K,G,S,I)) Q:I=""  S R=R_$S(R="":"",1:"&")_^(I)
	Q R
LIST(G)	; the subscripts below G, separated by "&"
	N S,R S R="",S=""
	F  S S=$O(@G@(S)) Q:S=""  S R=R_$S(R="":"",1:"&")_S
	Q R
