WZLIB1	; Stand-in: waiting-room entries ^WZM(TYP,WZ,TAG,SEK,PAT)="protoID^override^Anlass^aus WZ^Terminplan^Kuerzel^Viomedi-ID" (TYP "WZ"/"RAUM", TAG yyyyMMdd, SEK arrival second); answers 0 when done, 1 when the entry is missing
	Q
KILL(PAT,WZ,TAG,SEK,X,PROT,DK)	; removes the entry from waiting room WZ; PROT 1: the removal is kept in ^WZM("PROT",protoID)
	Q $$DEL("WZ",PAT,WZ,TAG,SEK,$G(PROT),$G(DK))
OVERRIDE(PAT,WZ,TAG,SEK,X,FLAG)	; sets (1) or removes (0) the priority of the entry
	I '$D(^WZM("WZ",WZ,TAG,SEK,PAT)) Q 1
	S $P(^WZM("WZ",WZ,TAG,SEK,PAT),"^",2)=+FLAG
	Q 0
DEL(TYP,PAT,WZ,TAG,SEK,PROT,DK)	; shared with KILL^WZLIB2
	N W S W=$G(^WZM(TYP,WZ,TAG,SEK,PAT)) I '$D(^WZM(TYP,WZ,TAG,SEK,PAT)) Q 1
	S:PROT&($P(W,"^")'="") ^WZM("PROT",$P(W,"^"))=TYP_"^"_WZ_"^"_PAT_"^"_DK_"^"_$H
	K ^WZM(TYP,WZ,TAG,SEK,PAT)
	Q 0
