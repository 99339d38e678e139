AUGDS	; Stand-in: filing of the form DS (see AUGSR)
	Q
writeToFallakte(P,DK,T,D,N)	D FILE^AUGSR(P,DK,T,D,N,"DS") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE^AUGSR(P,DK,T,D,N,"DS") Q
