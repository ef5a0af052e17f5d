package de.dorraren.btb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Up target of VorgangDetailActivity. No list of Vorgänge exists yet, so the screen shows only its
 * title.
 */
public class VorgangListActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vorgang_list);
	}
}
