AUGFEB	; Stand-in: filing of the form FEB (see AUGSR)
	Q
writeToFallakte(P,DK,T,D,N)	D FILE^AUGSR(P,DK,T,D,N,"FEB") Q
writeToFallakteNeu(P,DK,T,D,N,J)	D FILE^AUGSR(P,DK,T,D,N,"FEB") Q
