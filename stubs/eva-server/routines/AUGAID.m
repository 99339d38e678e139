AUGAID	; Stand-in: filing of the form AID (see AUGSR)
	Q
writeToFallakte(P,DK,T,D,N)	D FILE^AUGSR(P,DK,T,D,N,"AID") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE^AUGSR(P,DK,T,D,N,"AID") Q
