INFOPATI	; Stand-in: patient information
	Q
getHomeCommunityID(PAT)	Q $G(^EPA("homeCommunityID",PAT))
