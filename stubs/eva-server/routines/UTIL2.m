UTIL2	; Stand-in: server-wide numbering
	Q
GETID()	; the next number of ^UTIL2("ID")
	Q $I(^UTIL2("ID"))
SETTMV1(U)	; the appointment parameters ^TMPRM copied to ^K200(id)
	N ID S ID=$$GETID() M ^K200(ID)=^TMPRM
	Q ID
SETTMV2(U,P,TTJ)	; appointments of patient P (0: of the temporary patients), of day TTJ or all days, into ^K200(id) (see ^UTIL3)
	N ID,N,C,TP,T S ID=$$GETID(),N=0
	S TP="" F  S TP=$O(^TM(TP)) Q:TP=""  D
	. I TTJ'="" D DAY^UTIL3(ID,TP,TTJ,$S(P:P,1:"T"),.N,.C) Q
	. S T="" F  S T=$O(^TM(TP,T)) Q:T=""  D DAY^UTIL3(ID,TP,T,$S(P:P,1:"T"),.N,.C)
	Q ID
SETTMV3(U,TP)	; reservations of plan TP (or a collective), counted by BHD (group 1) and by reason (group 2): ^K200(id,group,n)="count^BHD^text"
	N ID,L,P,T,M,R,X,C,G,I S ID=$$GETID(),^K200(ID,0)=TP
	D PLANS^UTIL3(TP,.L)
	S P="" F  S P=$O(L(P)) Q:P=""  S T="" F  S T=$O(^TM(P,T)) Q:T=""  S M="" F  S M=$O(^TM(P,T,M)) Q:M=""  S R="" F  S R=$O(^TM(P,T,M,R)) Q:R=""  D
	. Q:$P($G(^TM(P,T,M,R,1)),";")'="RS"  S X=^TM(P,T,M,R)
	. I $P(X,";",5)'="" S C(1,$P(X,";",5))=$G(C(1,$P(X,";",5)))+1 Q
	. S C(2,$P(X,";",3))=$G(C(2,$P(X,";",3)))+1
	F G=1,2 S X="",I=0 F  S X=$O(C(G,X)) Q:X=""  S I=I+1,^K200(ID,G,I)=C(G,X)_"^"_$S(G=1:X_"^"_$G(^TMPRM("BHD",X,"TAL")),1:"^"_X)
	S ^K200(ID,0,0)="Reservierungen im Plan "_TP,^K200(ID,0,1)="Stand "_$ZD($H,"DD.MM.YEAR")
	Q ID
CHKTTJ(U,TP,L)	; "yyyyMMdd,code^a^b;" per day of L ("yyyyMMdd;..."): 0 open, 1 closed, 2 holiday, 3 absence (see CLOSED^UTIL3)
	N I,T,P,E,X S E="" D PLANS^UTIL3(TP,.P)
	F I=1:1:$L(L,";") S T=$P(L,";",I) I T'="" S X=$$CLOSED^UTIL3($O(P("")),T) S E=E_T_","_$TR(X,",;","  ")_";"
	Q E
SETDOCS(U,P)	; the archive documents of patient P (^ARCHIVI(P,i), ^ARCHIV(i,attribute), see ^ARCHIV07) into ^K200(id,i,attribute) with the names of type and sender
	N ID,I,T,A S ID=$$GETID()
	S I="" F  S I=$O(^ARCHIVI(P,I)) Q:I=""  D
	. F A="acronym","medicalAttendant","readTimestamp","readAcronym","pages","description","docDate","timestamp","uci","epaStatus","epaIsStigmatizing","epaIsGenomeTest","epaIsDiscussionNecessary" S ^K200(ID,I,A)=$G(^ARCHIV(I,A))
	. S T=$G(^ARCHIVP("DOK",+$G(^ARCHIV(I,"docTypeDbIndex"))))
	. S ^K200(ID,I,"patId")=P,^K200(ID,I,"docType")=$P(T,"^"),^K200(ID,I,"docTypeHasReadConfirmation")=$S(+$P(T,"^",3):"true",1:"false")
	. S ^K200(ID,I,"sender")=$P($G(^ARCHIVP("ABS",+$G(^ARCHIV(I,"senderDbIndex"),-1))),"^")
	Q ID
setBriefe(P)	; the letters of patient P ^BR(P,yyyyMMdd,index,property) into ^K200(id,P,yyyyMMdd,index,property), every property the list reads
	N ID,D,I,A S ID=$$GETID()
	S D="" F  S D=$O(^BR(P,D)) Q:D=""  S I="" F  S I=$O(^BR(P,D,I)) Q:I=""  D
	. F A="P","D","GDAT","Beschreibung","docType","Empfaenger","Status","Leistungsdatum","uci","V","epaIsStigmatizing","epaIsGenomeTest","epaIsDiscussionNecessary","epaStatus" S ^K200(ID,P,D,I,A)=$G(^BR(P,D,I,A))
	Q ID
