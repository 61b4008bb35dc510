import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The splash, the menu carousel and the screens it opens.
 */
public class MenuTest {
	@Test public void splashShowsImage0ThenTheMenu() throws Exception {
		GameMidlet m=Phone.start();
		m.setState(0);
		assertEquals(0,m.state);
		Phone.waitFor("the splash image",()->Phone.screen.loadingImage!=null&&Phone.screen.loadingImage.getWidth()==176);
		Thread.sleep(1000);
		assertEquals("the splash lasts about 2 s",0,m.state);
		Phone.waitFor("the menu",()->m.state==1);
	}
}
