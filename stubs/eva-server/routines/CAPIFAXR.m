CAPIFAXR	; Stand-in: stored CAPI fax jobs ^CFAXDOC(year,"_MM","_DD","_HHMMSS")=fax number with
	; BEMERKUNG, UCI, EMPFAENGER, UANR and the released jobs JOB(n,...); answers "0" or "1 reason"
	Q
REF(J)	; the ^CFAXDOC node of job "YYYY_MM_DD_HHMMSS"
	Q:$L(J,"_")'=4 ""
	Q $NA(^CFAXDOC($P(J,"_"),"_"_$P(J,"_",2),"_"_$P(J,"_",3),"_"_$P(J,"_",4)))
FILE(J,X)	; the job's file with extension X under <evaext>/<EVA_FAX_DIR>/DOC/YYYY/YYYYMM/YYYYMMDD/
	N D S D=$P(J,"_")
	Q $ZDIRECTORY_"evaext/"_$G(^PRM("CAPIFAX","EVA_FAX_DIR"))_"/DOC/"_D_"/"_D_$P(J,"_",2)_"/"_D_$P(J,"_",2)_$P(J,"_",3)_"/"_J_"."_X
SCFAXJOB(J,NR,EM,BE,UA,DK,ZG,HM)	; releases job J to number NR; ZG=1: send at HM ("H:M") today
	N G,N,H S G=$$REF(J) Q:G="" "1 Auftragsnummer ungültig" Q:'$D(@G) "1 Faxauftrag nicht vorhanden"
	Q:NR'?1.N "1 Faxnummer ungültig"
	S H=$H I ZG S H=+$H_","_($P(HM,":")*3600+($P(HM,":",2)*60)) S:$P(H,",",2)<$P($H,",",2) H=(H+1)_","_$P(H,",",2)
	S @G=NR,@G@("EMPFAENGER")=EM,@G@("BEMERKUNG")=BE,@G@("UANR")=UA
	S N=$G(@G@("JOB"))+1,@G@("JOB")=N
	S @G@("JOB",N,"SENDTIME")=H,@G@("JOB",N,"FAXNUMMER")=NR,@G@("JOB",N,"BENUTZER")=DK,@G@("JOB",N,"STATUS")="FREIGEGEBEN"
	Q 0
KCFAXDOC(J)	; deletes job J
	N G S G=$$REF(J) Q:G="" "1 Auftragsnummer ungültig" Q:'$D(@G) "1 Faxauftrag nicht vorhanden"
	K @G
	Q 0
EVA2TIF(J)	; converts the job's print file J.EVA (PostScript or PDF) to the fax image J.TIF with Ghostscript
	N S,Z S S=$$FILE(J,"EVA"),Z=$$FILE(J,"TIF")
	ZSYSTEM "gs -q -dSAFER -dBATCH -dNOPAUSE -sDEVICE=tiffg4 -r204x196 -sOutputFile='"_Z_"' '"_S_"' >/dev/null 2>&1"
	Q $S($ZSYSTEM=0:0,1:"1 Konvertierung fehlgeschlagen")
