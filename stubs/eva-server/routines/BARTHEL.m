BARTHEL	; Stand-in: filing of the Barthel index; ^BARTHEL(pid,day)=total, ^BARTHEL(pid,day,group)=index of the ticked box
	; (-1: none), text group of the record in ^PRM("BARTHEL","TG")
	Q
ABLAGE(P,H,DK)	; files the total of day H in the patient's record
	N T S T=$G(^PRM("BARTHEL","TG")) Q:T=""  Q:'$D(^BARTHEL(P,+H))
	D ADDTG^EVASRV(P,T,+H_","_$P($H,",",2),"Barthel-Index: "_+^BARTHEL(P,+H)_" Punkte",DK)
	Q
LOESCH(P,H,DK)	; deletes the assessment of day H and notes it in the record
	Q:'$D(^BARTHEL(P,+H))
	K ^BARTHEL(P,+H)
	N T S T=$G(^PRM("BARTHEL","TG")) Q:T=""
	D ADDTG^EVASRV(P,T,$H,"Barthel-Index vom "_$ZD(+H,"DD.MM.YEAR")_" gel|scht",DK)
	Q
