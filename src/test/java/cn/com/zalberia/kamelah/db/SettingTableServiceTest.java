/*
 * Checks, on Robolectric's application context, that a settings row written through one
 * SettingTableService is read back by fresh instances of the service.
 */
package cn.com.zalberia.kamelah.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTableServiceTest {

	@Test
	public void settingsRowSurvivesANewServiceAndUpdateKeepsIsfirst() {
		Context context = RuntimeEnvironment.getApplication();
		SettingTableService service = new SettingTableService(context);
		service.save(new SettingVO(7, 0, 3, "", 0));
		SettingVO vo = service.getSettingVO();
		vo.setConitnueCount(5);
		vo.setSquenceDir(1);
		vo.setSquenceCount(4);
		vo.setSharePlatform("[Tumblr]");
		// Set to 1 here, yet read back as 0 below: update leaves isfirst unchanged.
		vo.setIsfirst(1);
		service.update(vo);

		SettingVO read = new SettingTableService(context).getSettingVO();
		// A count of 1 shows that update rewrote the saved row rather than adding a second one.
		assertEquals(1, new SettingTableService(context).getCount());
		assertEquals("setting_table [id=" + vo.getId() + ", conitnueCount=5, squenceDir=1, squenceCount=4, "
				+ "sharePlatform= [Tumblr], isfirst= 0]", read.toString());

		// updateIsfirst takes the row id and is the call that turns isfirst to 1.
		service.updateIsfirst(vo.getId());
		assertEquals(1, new SettingTableService(context).getSettingVO().getIsfirst());
	}
}
