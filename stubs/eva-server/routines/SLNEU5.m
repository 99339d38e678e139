SLNEU5	; Stand-in: Zeitrahmen der Zeitprofile in Minuten. M ist der Parameter je Arzt (0: Tag 720,
	; Quartal 46800 Minuten), A die Zahl der Ärzte; Periode und AKZ ändern den Rahmen nicht.
	Q
MZTA(X,D,M,A,AKZ)	Q $S(M>0:M,1:720)*$S(A>0:A,1:1)
MZQA(X,D,M,A,AKZ)	Q $S(M>0:M,1:46800)*$S(A>0:A,1:1)
