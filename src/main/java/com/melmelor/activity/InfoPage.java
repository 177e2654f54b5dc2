package com.melmelor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmelor.toupview.BuildConfig;
import com.melmelor.toupview.R;

public class InfoPage extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetTextI18n")
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.lyt_about, container, false);

		TextView tvCopyRight = view.findViewById(R.id.copyRight);
		String appVersion = getResources().getString(R.string.str_app_version);
		// With an empty version string the text is "Version: V" followed by build time, with no
		// "_" separator.
		if (appVersion.isEmpty())
		{
			tvCopyRight.setText("Version: V" + BuildConfig.BUILD_TIME + getResources().getString(R.string.str_app_copyright));
		}
		else
		{
			tvCopyRight.setText("Version: V" + appVersion + "_" + BuildConfig.BUILD_TIME + getResources().getString(R.string.str_app_copyright));
		}
		return view;
	}

}
