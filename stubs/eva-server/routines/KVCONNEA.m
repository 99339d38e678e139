KVCONNEA	; Stand-in: the data acceptance offices (Datenannahmestellen) of eDMP, ^PRM("KVCONNECT","DAS",IK)=name^mail^phone
	Q
getDasInfo(IK)	Q $G(^PRM("KVCONNECT","DAS",IK))
