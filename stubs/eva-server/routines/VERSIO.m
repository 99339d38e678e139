VERSIO	; Stand-in: version number of the server programs, from ^PRM("VERSION")
	Q
CALL()	Q +$G(^PRM("VERSION"))
