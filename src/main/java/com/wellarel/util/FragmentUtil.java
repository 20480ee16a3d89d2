/*
 * Wraps support-library fragment transactions for WifiDasFragment, each with a fade transition and
 * a single commit. Add and replace target the container from getParentViewId and remove whatever
 * fragment already occupies it. Show, add and replace then call the fragment's own show; hide and
 * remove call its hide first. Exceptions from the transaction steps are caught and logged, not
 * thrown.
 */
package com.wellarel.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wellarel.wifidas.pad.MultiMediaPlayer;
import com.wellarel.wifidas.pad.Preview;
import com.wellarel.wifidas.pad.WifiDasApp;
import com.wellarel.wifidas.pad.WifiDasFragment;

public class FragmentUtil {
	
	public static void addFragment(WifiDasFragment fragment, FragmentManager fragmentManager) {
		try {
			// Removing the current occupant first leaves one fragment in the container; add on its
			// own would stack the new fragment over the old one.
			Fragment old = fragmentManager.findFragmentById(fragment.getParentViewId());
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if(old!=null) {
				fragmentTransaction.remove(old);
			}
			fragmentTransaction.add(fragment.getParentViewId(), fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
			// commit only schedules the transaction, so the fragment's show runs before the
			// fragment is actually attached.
			fragment.show();
		} catch (Exception e) {
			WifiDasApp.printStackTrace("Fragment.add. Error:", e);
		}
	}
	
	public static void replaceFragment(WifiDasFragment fragment, FragmentManager fragmentManager) {
		try {
			Fragment old = fragmentManager.findFragmentById(fragment.getParentViewId());
			
			// If the container already holds a Preview of the same class, the method returns
			// unchanged. The existing instance stays, and show is not called.
			if(old instanceof Preview && old.getClass().equals(fragment.getClass())) {
				return;
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if(old!=null) {
				fragmentTransaction.remove(old);
				
				if(old instanceof MultiMediaPlayer) {
				}
			}
			fragmentTransaction.replace(fragment.getParentViewId(), fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
			fragment.show();
	        
		} catch (Exception e) {
			e.printStackTrace();
			WifiDasApp.e("Fragment.replace Error:"+e);
		}
	}
	
	public static void hideFragment(WifiDasFragment fragment, FragmentManager fragmentManager) {
		// This call and beginTransaction sit outside the try, so an exception from either reaches
		// the caller.
		fragment.hide();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		try {
			fragmentTransaction.hide(fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
	        
		} catch (Exception e) {
			e.printStackTrace();
			WifiDasApp.e("Fragment.hide Error:"+e);
		}
	}
	
	public static void removeFragment(WifiDasFragment fragment, FragmentManager fragmentManager) {
		fragment.hide();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		try {
			fragmentTransaction.remove(fragment);
			
			if(fragment instanceof MultiMediaPlayer) {
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
	        
		} catch (Exception e) {
			e.printStackTrace();
			WifiDasApp.e("Fragment.remove Error:"+e);
		}
	}
	
	public static void showFragment(WifiDasFragment fragment, FragmentManager fragmentManager) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		try {
			fragmentTransaction.show(fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
	        fragment.show();
	        
		} catch (Exception e) {
			e.printStackTrace();
			WifiDasApp.e("Fragment.show Error:"+e);
		}
	}
	

}
