/*
 * Turns each http or https address in a string into a clickable span and shows the result as this
 * view's text. gatherLinksForText resets the stored links, gatherLinks scans the text with the
 * pattern and records each match's range and text, and the spans are attached before setText. A
 * click on a span passes the matched address to the listener set through
 * setOnTextLinkClickListener, or does nothing if none is set.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {


	public LinkEnabledTextView(Context context, AttributeSet set) {
		super(context, set);
	}

	public interface TextLinkClickListener {

		void onTextLinkClick(View textView, String clickedString);

	}

	ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();
	TextLinkClickListener listener;
	/**
	 * Matches http or https in any letter case plus "://", then a run without spaces, commas,
	 * quotes, '>', ']' or ')', whose last character is also not a period, so a trailing full stop
	 * stays outside the link.
	 */
	Pattern hyperLinksPattern = Pattern
			.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,''>\\]\\)]*[^\\. ,''>\\]\\)])");
	SpannableString linkableText;

	public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
		listener = newListener;
	}

	public void gatherLinksForText(String text) {

		// Links from an earlier call are dropped so spans of old text are never applied to the new
		// string.
		listOfLinks.clear();
		linkableText = new SpannableString(text);

		gatherLinks(listOfLinks, linkableText, hyperLinksPattern);

		for (int i = 0; i < listOfLinks.size(); i++) {
			Hyperlink linkSpec = listOfLinks.get(i);
			linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		this.setText(linkableText);

	}

	class Hyperlink {

		CharSequence textSpan;
		InternalURLSpan span;
		int start;
		int end;

	}

	void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern) {
		// Matcher matching the pattern
		Matcher m = pattern.matcher(s);

		while (m.find()) {

			int start = m.start();
			int end = m.end();

			Hyperlink spec = new Hyperlink();
			spec.start = start;
			spec.end = end;
			spec.textSpan = s.subSequence(start, end);
			spec.span = new InternalURLSpan(spec.textSpan.toString());

			links.add(spec);
		}

	}

	class InternalURLSpan extends ClickableSpan {
		
		public InternalURLSpan(String clickedString){
			this.clickedSpan = clickedString;
		}

		String clickedSpan;
		@Override
		public void onClick(View textView) {
			// The listener is read at click time, so one set after the text still receives clicks.
			if (listener != null) {

				listener.onTextLinkClick(textView, clickedSpan);

			}
		}

	}

}
