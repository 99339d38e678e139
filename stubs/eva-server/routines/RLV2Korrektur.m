RLV2Korrektur	; Stand-in: correction of a predefined Radiologie-Leistung (see ^RLV2)
	Q
vordefinitionKorrigieren(P,SCH,ABT,G,L,LOK,ARZT,GER,EIO,DAT,NDAT,I)	; new values for a predefined service, moved when the date changed
	N D S D=$$D^RLV2(NDAT),I=$$MOVE^RLV2(P,$$D^RLV2(DAT),I,D)
	S ^RL(P,D,I,"SCHN")=SCH,^("ABT")=ABT,^("GRU")=G,^("L")=L,^("LOKA")=LOK,^("ARZT")=ARZT,^("PLATZ")=GER,^("BS")=EIO,^("EKD")=$G(EKD)
	Q
