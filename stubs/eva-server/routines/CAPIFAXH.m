CAPIFAXH	; Stand-in: CAPI fax server helpers
	Q
GMNTDIR()	; the folder where the CAPI fax server's share is mounted (^PRM("CAPIFAX","MOUNT"))
	N D S D=$G(^PRM("CAPIFAX","MOUNT"),"/media/CAPIFAX/")
	Q D_$S($E(D,$L(D))="/":"",1:"/")
