LABTBAUF	; Stand-in: lab sheets not yet uploaded to the ePA
	; ^LaborPDFtoDo(-day,P)=BSNR, ...,P,"LW",value)="" the lab values of the sheet,
	; ...,P,"ePA")=ePA status, ...,P,"ENTSCHEIDUNG")=patient's decision
	Q
getLaborPdfList(E)	; returns I: ^K200(I,"value",n,field), ^K200(I,"noSetting",value,"stigma"|"genome")
	N I,D,P,N,W,X,S,G
	S I=$I(^K200),N=0,D=""
	F  S D=$O(^LaborPDFtoDo(D)) Q:D=""  S P="" F  S P=$O(^LaborPDFtoDo(D,P)) Q:P=""  D
	. S N=N+1,X=$G(^SD(P_".01")),S="N",G="N",W=""
	. F  S W=$O(^LaborPDFtoDo(D,P,"LW",W)) Q:W=""  D
	. . I '$D(^LABORPRM("isStigmatizing",W))!'$D(^LABORPRM("isGenomeTest",W)) S ^K200(I,"noSetting",W,"stigma")="N",^("genome")="N"
	. . S:$G(^LABORPRM("isStigmatizing",W))="J" S="J" S:$G(^LABORPRM("isGenomeTest",W))="J" G="J"
	. N V S V=$NA(^K200(I,"value",N))
	. S @V@("Befunddatum")=$ZD(-D,"YEARMMDD"),@V@("PNR")=P
	. S @V@("Name")=$P(X,"$&"),@V@("Vorname")=$P(X,"$&",2),@V@("Geburtsdatum")=$S($G(^SD(P_".02")):$ZD(^SD(P_".02"),"DD.MM.YEAR"),1:"")
	. S @V@("ePA")=$G(^LaborPDFtoDo(D,P,"ePA")),@V@("Genom")=G,@V@("Stigmatisierend")=S
	. S @V@("Patientenentscheidung")=$G(^LaborPDFtoDo(D,P,"ENTSCHEIDUNG")),@V@("BSNR")=$G(^LaborPDFtoDo(D,P))
	; both branches are always there (with their counts), even when empty
	S ^K200(I,"value")=N,^K200(I,"noSetting")=$G(^K200(I,"noSetting"),0)
	Q I
