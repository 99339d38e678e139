EMPXML	; Stand-in: patient data for the eMP XML
	Q
getNachname(P)	Q $P($G(^SD(P_".01")),"$&")
