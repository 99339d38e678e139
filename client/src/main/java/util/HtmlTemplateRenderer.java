package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * HTML-Vorlagen für EVA-Mails: Anrede einsetzen und Klartext gewinnen.
 */
public class HtmlTemplateRenderer
{
	/** Platzhalter der Anrede in einer Vorlage */
	private static final String SALUTATION_PLACEHOLDER = "[Anrede]";
	
	private static final Pattern BODY_START = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern INVISIBLE = Pattern.compile("<(head|style|script|title)[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern LINE_BREAK = Pattern.compile("<br\\s*/?>|</(p|div|h[1-6]|li|tr|table|ul|ol)\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("<!--.*?-->|<[^>]*>", Pattern.DOTALL);
	
	/**
	 * Anrede in die Vorlage einsetzen: an die Stelle von [Anrede], sonst als eigener Absatz an den
	 * Anfang des Body. Eine leere Anrede entfernt nur den Platzhalter.
	 */
	public static String applySalutation(String html, String salutation)
	{
		String escaped = salutation == null || salutation.isBlank() ? "" : StringEscapeUtils.escapeHtml4(salutation.trim());
		
		if(html.contains(SALUTATION_PLACEHOLDER))
			return html.replace(SALUTATION_PLACEHOLDER, escaped);
		
		if(escaped.isEmpty())
			return html;
		
		String paragraph = "<p>" + escaped + "</p>";
		Matcher body = BODY_START.matcher(html);
		
		return body.find() ? html.substring(0, body.end()) + paragraph + html.substring(body.end()) : paragraph + html;
	}
	
	/**
	 * Lesbaren Klartext aus HTML gewinnen: Kopf, Stile und Skripte entfallen, Zeilenumbrüche und
	 * Absätze werden zu Zeilenenden, Entitäten werden aufgelöst.
	 */
	public static String extractPlainText(String html)
	{
		String text = INVISIBLE.matcher(html).replaceAll("");
		
		text = text.replaceAll("\\s*[\r\n]+\\s*", " ");
		text = LINE_BREAK.matcher(text).replaceAll("\n");
		text = TAG.matcher(text).replaceAll("");
		text = StringEscapeUtils.unescapeHtml4(text).replace('\u00A0', ' ');
		text = text.replaceAll("[ \t]+\n", "\n").replaceAll("\n[ \t]+", "\n").replaceAll("\n{3,}", "\n\n");
		
		return text.strip();
	}
}
