OS	; Stand-in: UCIs (all UCIs share one database here)
	Q
UCI(U)	Q U
