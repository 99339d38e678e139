CHADS	; Stand-in: files a CHA2DS2-VASc score in the patient's record (text group ^PRM("CHADS","textgroup"))
	Q
writeToFallakte(P,DK,S,D,I)	; patient P, abbreviation DK, score S, date D (yyMMdd), documentation index I
	N TG,T,H
	S TG=$G(^PRM("CHADS","textgroup")) S:TG="" TG="N"
	S T=$G(^PRM("CHADS","text")) S:T="" T="CHA2DS2-VASc-Score"
	S H=$$CDN^%H($E(D,3,4)_"/"_$E(D,5,6)_"/20"_$E(D,1,2))_","_$P($H,",",2)
	D ADDTG^EVASRV(P,TG,H,T_": "_S_" (Dokumentation "_I_")",DK)
	Q
