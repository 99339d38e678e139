KUBEZ	; Stand-in: sets KUBEZ, the customer code of the practice, from ^PRM("KUBEZ")
	S KUBEZ=$G(^PRM("KUBEZ"))
	Q
