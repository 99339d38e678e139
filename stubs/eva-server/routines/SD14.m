SD14	; Stand-in: checks of patient master data
	Q
checkVersichertenID(X)	; 1 if X has the form of a health insurance number (a letter and nine digits), else 0
	Q X?1U9N
