FORPROU	; Stand-in: e-prescriptions ^ERP(list,index,attribute), list new/active/aborted; the attributes are those the
	; east side's eRezept list reads (glo "form$&patient$&form type$&index", created/signed "yyyy-MM-ddThh:mm:ss", ...)
	Q
collectERP(TYP,BS,LANR,NAME,QUALI,START,END)	; the prescriptions of list TYP (of practice BS when a BSNR is given) into ^K200(id,index,attribute); answers the id
	N ID,I S ID=$$GETID^UTIL2()
	S I="" F  S I=$O(^ERP(TYP,I)) Q:I=""  I (BS'?9N)!($G(^ERP(TYP,I,"BSNR"))=BS) M ^K200(ID,I)=^ERP(TYP,I)
	Q ID
collectFM2Patient(P,TYP,IDX)	; the prescriptions of patient P in list TYP into ^K200(id,index,attribute); answers the id
	N ID,I S ID=$$GETID^UTIL2()
	S I="" F  S I=$O(^ERP(TYP,I)) Q:I=""  I $P($G(^ERP(TYP,I,"glo")),"$&",2)=P M ^K200(ID,I)=^ERP(TYP,I)
	Q ID
deleteErp(L)	; deletes the new prescriptions of the index list L ("12,15")
	N I F I=1:1:$L(L,",") K:$P(L,",",I)'="" ^ERP("new",$P(L,",",I))
	Q
