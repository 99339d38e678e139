AUGTRB	; Stand-in: filing of the form TRB (see AUGSR)
	Q
writeToFallakte(P,DK,T,D,N)	D FILE^AUGSR(P,DK,T,D,N,"TRB") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE^AUGSR(P,DK,T,D,N,"TRB") Q
