/*
 * Holds the MIDlet lifecycle and the static state the rest of the game shares: the current midlet,
 * the image bank, the game and loading canvases, the sound player, progress counters, one random
 * generator and the UI text. The constructor stores itself in the static field before building the
 * sound player, starts menu music and builds the game canvas. startApp queues the canvas on the
 * event thread and shows it. Quitting goes through quitApp, which runs destroyApp to free sound,
 * images and level data and then tells the platform the midlet is done.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{

	public GameMidlet() throws Exception
	{ 

		// Must come before the SoundPlayer is built, because its constructor copies
		// GameMidlet.game into its own field; with the order reversed it would hold null.
		game = this;
		
		//Create sound player
		sound = new SoundPlayer();
		
		//Play menu music
		sound.playMenuMusic();		
		
		//Create game component
		gameCanvas = new Game();
		gameCanvas.loadSettings();
		
	}
	
	/**
	 * The platform calls this on first start and again on each resume, so the canvas is queued and
	 * shown every time.
	 */
	public void startApp() 
	{
		//Show game on screen
		Display.getDisplay(game).callSerially(gameCanvas);		
		// callSerially above only queues the canvas's run method on the event thread; setCurrent
		// then makes the canvas the visible screen.
		Display.getDisplay(game).setCurrent(gameCanvas);		
	}

	public void pauseApp() 
	{
		
	}

	/**
	 * Frees resources in a fixed order: sound first, then the image bank, then the level.
	 * imageBank and gameCanvas are dereferenced without checks, so both must be non-null when this
	 * runs.
	 */
	public void destroyApp(boolean unconditional) 
	{

		//Stop music and sfx
		sound.stopMusic();		
		sound = null;
		
		imageBank.releaseAll();
		imageBank = null;

		gameCanvas.releaseLevel();				
		gameCanvas = null;
		
		//Garbage collection
		System.gc();
		
	}
	
	/**
	 * Static exit path callable from anywhere; it needs GameMidlet.game to still be set, so a
	 * second call after game is cleared would throw a NullPointerException.
	 */
	public static void quitApp() 
	{		
		//Destroy app
		game.destroyApp(true);

		//Notify the MIDP software that the midlet's destroyApp method has finished executing and that the MIDlet has cleaned up and released its resources
		game.notifyDestroyed();		
		
		//Release midlet
		game = null;
		
	}	

	//*************************************************************************
	//Global variables
	//*************************************************************************
	
	//Current instance of this midlet
	static GameMidlet game;
	
	//Used constants
	final static String letterA = "A";
	final static String letterB = "B";
	final static String letterC = "C";
	final static int sizeA = 20;
	/**
	 * Derived as twice sizeA, so 40, and it follows any change to sizeA.
	 */
	final static int sizeB = sizeA + sizeA;
	final static int sizeC = 36;
	final static int sizeD = 3;
	final static int sizeE = 17;
	final static int sizeF = 19;
	final static String heroName = "Felix";
	
	//Current instance of ImageBank
	static ImageBank imageBank;
	
	//Runtime and random generator
	static Runtime runtime = Runtime.getRuntime();
	/**
	 * One shared generator feeds all the random helpers below.
	 */
	final static Random random = new Random();
	
	//Loading info
	static int loadedImages = 0;
	/**
	 * Progress counters written by ImageBank while a bank loads: loadedImages counts frames read
	 * so far, and totalImages is overwritten with the bank's asset count; it starts at 1 rather
	 * than 0.
	 */
	static int totalImages = 1;
	
	//Common canvas
	static Game gameCanvas = null;
	/**
	 * ImageBank repaints this canvas after each frame it reads, so it must be set before an
	 * ImageBank is built.
	 */
	static Game loadingCanvas = null;
	
	//Default sound player
	static SoundPlayer sound;
	
	//Player name constant
	final static String playerName = "Felix";
	
	//Language strings game
	final static String languageCode = "sk";
	/**
	 * The text constants below are in the language named by languageCode.
	 */
	final static String textPleaseWait = "Cakajte prosim...";
	final static String textContinue = "Pokracovat";
	final static String textNewGame = "Nova hra";
	final static String textSelectLevel = "Vyber levelu";
	final static String textSettings = "Nastavenia";
	final static String textInstructions = "Instrukcie";
	final static String textControls = "Ovladanie";
	final static String textExit = "Koniec";
	final static String textBack = "naspat";
	final static String textStart = "Start";
	final static String textLevel = "Level";
	final static String textRestart = "Restart";
	final static String textFoundCoins = "Najdene mince";
	final static String textKilledEnemies = "Zabiti nepriatelia";
	final static String textLevelTime = "Cas urovne";
	final static String textTotalScore = "Celkove skore";
	final static String textMenu = "Menu";
	final static String textSend = "Posli";
	final static String textSending = "Posielam\u2026";
	final static String textSubmitOk = "Odosielanie skore bolo uspesne!";
	final static String textSubmitFailed = "Odosielanie skore zlyhalo!";
	final static String textTopScores = "Top skore";
	final static String textLevelDone = "Level ukonceny!";
	final static String textPause = "Pauza";
	final static String textPressAnyKey = "Stlac neaky klaves";
	final static String textPressShoot = "Stlac strelbu";
	final static String textVibration = "Vibracia";
	final static String textMusic = "Hudba";
	final static String textVolume = "Hlasitost";
	final static String textSounds = "Zvuky";
	final static String textVolumeAlt = "Hlasitost";
	final static String textHelp = "Napoveda";
	final static String textSave = "Uloz";
	final static String textCancel = "Zrusit";
	final static String textOn = "Zap.";
	final static String textOff = "Vyp.";
	
	final static String textEnterName = "Vloz meno";
	final static String textMenuAlt = "Menu";
	final static String textPauseAlt = "Pauza";
	final static String textJump = "Skok";
	final static String textLeft = "Chod vlavo";
	final static String textRight = "Chod vpravo";
	final static String textAttack = "Utok/paky";
	final static String textOpenDoor = "Otvorene dvere";
	final static String textFoundKey = "Nasiel si kluc";
	final static String textElevatorDown = "Vytah spusteny";
	final static String textSpikesOff = "Pichliace deaktivovane";
	
	final static String ratingExcellent = "excelentne";
	final static String ratingVeryGood = "vyborne";
	final static String ratingGood = "dobre";
	final static String ratingAverage = "priemerne";
	final static String ratingWeak = "slabe";
	
	final static String textLives = "zivoty";
	final static String textGameOver = "Koniec hry! Skus to este raz.";
	final static String textLevelLabel = "l:";
	final static String textLevelFormat = "level : ";
	final static String textHelpBody = "Ovladaj felixa pomocou smerovych klaves. Ak najdes vidly, mozes ich pouzivat stlacenim klavesy pre utok. Vytahy mozes ovladat pomocou pak. Ak su dvere zavrete, najdi k nim kluce, ktore ich otvoria. Vacsinu nepriatelov mozes zabit aj skokom na ich hlavu.";
	final static String textEndingBody = "Dokazal si to! Pomohol si Felixovi utiect z vazenia! Felix si tak konecne moze uzivat slobodu. Lucifera si tym pekne nastval a uz teraz pripravuje pomstu. Uz coskoro...";
		
	//*************************************************************************
	//Global helper methods
	//*************************************************************************
	
	final static int randomInt(int number)
	{
		// The remainder takes the sign of nextInt, so the result ranges from -(number-1) to
		// number-1; with number 10, a draw of -23 gives -3. A number of 0 throws
		// ArithmeticException.
		return random.nextInt()%number;
	}
	
	final static int randomNonNegative(int max)
	{
		// The absolute value of the remainder gives 0 to max-1; with max 10, a draw of -23 gives
		// 3.
		return Math.abs(random.nextInt()%max);
	}

    final static byte randomByte(int number)
    {
      // The result fits 0..127 only while number is at most 128, because larger values wrap in the
      // byte cast; for example, 200 becomes -56.
      return (byte)Math.abs(GameMidlet.randomInt(number));
    }
    
	static Image loadImage(String filename)
	{
		Image sourceImage = null;	

		try
		{
			// On any failure the message is printed and null is returned, so callers must check
			// for null; the collector runs after every load either way.
			sourceImage = Image.createImage(filename); 		
		}
		catch(Exception e)
		{
			System.out.println("Exception : "+e.getMessage());
		}
		
		//Garbage collection
		System.gc();
		
		return sourceImage;
	}
	
}
