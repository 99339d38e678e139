AUGBIB	; Stand-in: filing of the form BIB (see AUGSR)
	Q
writeToFallakte(P,DK,T,D,N)	D FILE^AUGSR(P,DK,T,D,N,"BIB") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE^AUGSR(P,DK,T,D,N,"BIB") Q
