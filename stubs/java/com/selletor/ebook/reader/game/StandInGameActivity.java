/*
 * Stand-in for the game that R.array.game_list names (com-access-game: links, GameStarter). The
 * games are separate programs that the first commit does not hold; this plain screen only shows
 * which game was asked for, so the link can be followed to its end.
 */
package com.selletor.ebook.reader.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class StandInGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getIntent().getComponent().getClassName());
		setContentView(text);
	}
}
