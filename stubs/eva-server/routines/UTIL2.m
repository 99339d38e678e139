UTIL2	; Stand-in: server-wide numbering
	Q
GETID()	; the next number of ^UTIL2("ID")
	Q $I(^UTIL2("ID"))
