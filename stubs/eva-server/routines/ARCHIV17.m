ARCHIV17	; Stand-in: form stamps and text module passwords of EVA-Mail (WelveDor)
	; ^ARCHIVP("FSTEMPEL")=number of the default stamp, ^ARCHIVP("FSTEMPEL",nr)=name,
	; ^ARCHIVP("FSTEMPEL",nr,"BSNR"/"LANRTEXT"), ^ARCHIVP("FSTEMPEL",nr,"LANR",i), ^ARCHIVP("FSTEMPEL",nr,"TEXT",line);
	; ^ARCHIVP("TBPASS",i)=password of a text module.
	Q
GetFormStamps()	; all stamps, six fields each, fields and stamps joined by "$&", lists and lines by "$%"
	N N,R,I,L S R="",N=0
	F  S N=$O(^ARCHIVP("FSTEMPEL",N)) Q:N=""  D
	. S:R'="" R=R_"$&"
	. S R=R_N_"$&"_$G(^ARCHIVP("FSTEMPEL",N))_"$&"_$G(^ARCHIVP("FSTEMPEL",N,"BSNR"))_"$&"_$G(^ARCHIVP("FSTEMPEL",N,"LANRTEXT"))_"$&"
	. S L="",I="" F  S I=$O(^ARCHIVP("FSTEMPEL",N,"LANR",I)) Q:I=""  S L=L_$S(L="":"",1:"$%")_^(I)
	. S R=R_L_"$&"
	. S L="",I="" F  S I=$O(^ARCHIVP("FSTEMPEL",N,"TEXT",I)) Q:I=""  S L=L_$S(I=$O(^ARCHIVP("FSTEMPEL",N,"TEXT","")):"",1:"$%")_^(I)
	. S R=R_L
	Q R
GetDefaultFormStamp()	; number of the default stamp or ""
	Q $G(^ARCHIVP("FSTEMPEL"))
GetTextModulePasswords()	; passwords joined by $C(23)
	N I,R S R="",I=""
	F  S I=$O(^ARCHIVP("TBPASS",I)) Q:I=""  S R=R_$S(R="":"",1:$C(23))_^(I)
	Q R
