AUGSR	; Stand-in: filing of the ophthalmology forms (subjective refraction here, the other forms in AUG<form>)
	; ^SD(pid,form)=day of the last entry (yyMMdd), ^SD(pid,form_day)=highest running number,
	; ^SD(pid,form_day,n)=the record as the form lays it out; each entry also goes to the patient's record
	Q
writeToFallakte(P,DK,T,D,N)	D FILE(P,DK,T,D,N,"SR") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE(P,DK,T,D,N,"SR") Q
FILE(P,DK,T,D,N,M)	; stores record T of form M as entry N of day D (yyMMdd) and files it
	N G S P=+P,N=+N S:N<1 N=1
	S ^SD(P,M_D,N)=T
	S:N>$G(^SD(P,M_D)) ^SD(P,M_D)=N
	S:D>$G(^SD(P,M)) ^SD(P,M)=D
	S G=$G(^PRM("AUGEN","TG")) S:G="" G="AUGE"
	D ADDTG^EVASRV(P,G,$H,M_": "_$TR(T,$C(179),"|"),DK)
	Q
