WZLIB2	; Stand-in: entries of the rooms ^WZM("RAUM",...) (layout in WZLIB1); answers 0 when done, 1 when the entry is missing
	Q
KILL(PAT,RAUM,TAG,SEK,X,PROT,DK)	; removes the entry from room RAUM; PROT 1: the removal is kept in ^WZM("PROT",protoID)
	Q $$DEL^WZLIB1("RAUM",PAT,RAUM,TAG,SEK,$G(PROT),$G(DK))
