PLPREVIE	; Stand-in: letterhead (Kopf) parameters of the private invoice, ^PLPRM("KOPF",kopf,...)
	; T: 1 first page, 2 following pages
	Q
GetKopfImageFileName(T,K)	Q $G(^PLPRM("KOPF",K,"BILD",T))
GetKopfImagePosition(T,K)	Q $G(^PLPRM("KOPF",K,"POSITION",T))
SetKopfImageFileName(T,K,N)	S ^PLPRM("KOPF",K,"BILD",T)=N Q
SetKopfImagePosition(T,K,X,Y)	S ^PLPRM("KOPF",K,"POSITION",T)=X_";"_Y Q
GetKopfText(K)	; the lines of the letterhead, separated by LF
	N I,R S I="",R=""
	F  S I=$O(^PLPRM("KOPF",K,"TEXT",I)) Q:I=""  S R=R_$S(R="":"",1:$C(10))_^(I)
	Q R
GetKopfTextFormat(K)	; per line one format letter a character (N normal, ...), separated by LF
	N I,R S I="",R=""
	F  S I=$O(^PLPRM("KOPF",K,"TEXT",I)) Q:I=""  S R=R_$S(I=$O(^PLPRM("KOPF",K,"TEXT","")):"",1:$C(10))_$G(^PLPRM("KOPF",K,"FORMAT",I))
	Q R
GetKopfTextGeneralTabs()	Q $G(^PLPRM("TABS"),8)
GetKopfTextFontFamily()	Q $G(^PLPRM("FONT"),"Monospaced")
GetKopfTextFontSize()	Q $G(^PLPRM("FONTSIZE"),10)
GetKopfFontWidthScaling(K)	Q $G(^PLPRM("KOPF",K,"FONTSCALE"))
