/**
 * Holds the game's player-facing text as static final constants: main and pause menu labels,
 * prompts, softkey labels, the help text, stage hints, credits lines, sound-setting labels, stage
 * names and story texts. Multi-line texts embed the literal two-character sequences /n and /p
 * rather than Java escape characters, so they reach the display code unchanged. Long texts are
 * joined with + from literals, which makes each one a single compile-time constant. stageHints
 * holds 21 entries, and its index 0 is an empty string.
 */
public final class GameText
{
	// Menu
	public static final String[] menuItems =
	{ "New Game", "Continue", "Help", "About", "Sound", "Exit" };
	/**
	 * The pause menu drops "New Game" and "About" and keeps the other four entries in the same
	 * order, so its indices differ from menuItems. For example, "Help" is index 2 in menuItems but
	 * index 1 here, and "Exit" is 5 there but 3 here.
	 */
	public static final String[] pauseMenuItems =
	{ "Continue", "Help", "Sound", "Exit" };

	/**
	 * A bare caption with no trailing dots or counter.
	 */
	public static final String loadingText = "Loading";

	/**
	 * The exit confirmation question; yesLabel and noLabel below are its two answers.
	 */
	public static final String exitPrompt = "Exit game?";
	public static final String yesLabel = "Yes";
	public static final String noLabel = "No";

	public static final String companyName = "NORTHWIND GAMES";
	public static final String emptyText = "";

	public static final String pressAnyKeyText = "Press Any Key";
	/**
	 * This ends with a space and resumeText starts with a letter, so pressLeftSoftkeyText +
	 * resumeText reads as one sentence with a single space between "softkey" and "to".
	 */
	public static final String pressLeftSoftkeyText = "Press left softkey ";
	/**
	 * The second half of the resume prompt; on its own it starts mid-sentence in lower case.
	 */
	public static final String resumeText = "to resume!";

	// 控制
	public static final String[] softkeyLabels =
	{ "Select", "Back", "Menu" };

	// 帮助
	public static final String gameDescription = "Game Description :/n"
            + "Romeo and Juliet, two people from disputing households in fair Verona, fell in love against their parents' will."
            + "  To prevent his daughter from getting married with his enemy's son, Juliet's father takes her away from Romeo by using demonic power."
            + " Now, our fair Romeo needs to begin his quest to find and rescue his Juliet./p"
            + "Game Instruction: /n"
            + " Walk: Left/4 or Right/6. /n"
            + " Run: double press Left/4 or Right /6 /n"
            + " Jump or Climb: Up/2 /n"
            + " Duck: Down/8 (Duck-Toggle: Keep press Down/8 then press Left/4 or Right/6) /n"
            + " Attack (Triple once): 5 /n"
            + " Stop Time:* (Only player can keep moving.) /n"
            + " Hide (player be invisilbe,but traps still work):# /n"
            + " Left SoftKey: OK /n"
            + " Right Softkey: Return/n";

	// 关卡的Hint
	public static final String[] stageHints =
		{
				"",
				"Press Up or 2 to jump over",
				"Press Up or 2 to go up",
				"Press 'OK' or 5 to open the machinery, and open the gate to find the key. Remember, you only have 10 seconds!",
				"This is an important tool to pass this level.",
				"Press # to use 'Hiding'  from enemies and to avoid attacks. It lasts 10 seconds!",
				"Health bottle to add 1 HP when health is lower than 3.",
				"You don't have the key to pass this level.",
				"Watch out for the lamp! It will hit you! Find the right moment to rush out of here!",
				"Watch out for those spikes randomly coming from the ground! It's important to find out when and where they appear!",
				"Look at the gushing venom, there is no escape for Romeo unless he runs up.",
				"Juliet:/n Help me,Romeo!/n  Romeo:/n Oh, my god! Don't be afraid, I am coming! Wait for me, Juliet!/n Juliet:/n The machinery to open the jail gate is above me. Seek carefully and watch the time!",
				"I haven't succeeded in rescuing Juliet", "Juliet:/nFinally you are here, Romeo! I was so scared!/pRomeo:/nI am here, don't be scared! Follow me, let's go. I will take you out of here!",
				"Watch out for the bees in front of you, they are very aggressive! Attack and separate them.",
				"Press * to  'Stop time'. All traps and enemies are stopped except for the player.",
				"To rescue Juliet, Romeo pursues the carriage that took her away at full speed.",
				"Facing complicated traps and fierce enemies, Romeo shows great courage in continuing the rescue.",
				"Romeo crossed the outpostand arrived in the jungle. It's the only way that leads to the castle where Juliet is kept in prison.",
				"Finally arriving in the hall of the castle, Romeo continues searching for Juliet.",
				"Romeo has succeeded in rescuing Juliet from the castle, the only thing left to do now is to get out of there immediately." };

	// 关于
	public static final String[] creditsLines =
	{ "Romeo and Juliet", "Version 1.0.10", "", "Copyright:", "NORTHWIND STUDIOS", "", "Information and ",
			"Support:", "NORTHWIND STUDIOS", "Website:", "www.northwind.example", "Email:", "info@northwind.example", "", "NORTHWIND GAMES","", "" };

	// 声音
		public static final String[] soundOptions =
		{ "Do you want sound?", // 0: Ask switch sound on/off
				"Volume:" // 1: Ask set volume
				, "Sound:", // 2: Sound label
				"On", // 3: Sound on
				"Off" // 4: Sound off
		};
	/**
	 * Seven entries, the same count as storyTexts. If the two arrays are indexed together, add or
	 * remove entries in both so their lengths stay equal.
	 */
	public static final String[] stageNames =
	{ "Chase", "Attack", "Traversing", "Arrive", "Rescue", "Escape", "Get out" };
	/**
	 * A single closing line with no /n or /p markers, unlike the prologue and the story texts.
	 */
	public static final String endingText = "Romeo and Juliet are living happily ever after.";

	// 故事情节
	public static final String prologue = "Now old desire doth in his death-bed lie,/n"
			+ "And young affection gapes to be his heir;/n"
			+ "That fair for which love groan'd for and would die,/n"
			+ "With tender Juliet match'd,/n is now not fair./n"
			+ "Now Romeo is beloved and loves again,/n"
			+ "Alike betwitched by the charm of looks,/n"
			+ "But to his foe supposed he must complain,/n"
			+ "And she steal love's sweet bait from fearful hooks:/n"
			+ "Being held a foe,/n he may not have access To breathe such vows as lovers use to swear;/n"
			+ "And she as much in love,/n her means much lessTo meet her new-beloved any where:/n"
			+ "But passion lends them power,/n time means,/n to meetTempering extremities with extreme sweet./n";
	// 关卡故事情节
	public static final String[] storyTexts =
	{
			"Romeo and Juliet just decided to elope, but they were caught by her father who took her back./n "
					+ "Romeo couldn't help but pursue the carriage and swore to rescue her./n"
					+ "Juliet: /nRomeo, Oh No, Romeo, I don't want to leave you. Please, don't let me leave you./n"
					+ "Romeo: /nI will fly and cross the garden wall by Loved-Wing and try to do whatever can be overcome by the power of love to rescue you from the castle. "
					+ "Because the garden wall built of brick can¡¯t obstruct our love. So please wait for me.",

			"Having passed the first level, Romeo knows it¡¯s a very hard job to rescue Juliet./n "
				+ "So he goes and finds Priest Laurence to discuss the countermeasures./n"
				+ "¡°Romeo, wait please Romeo.¡±/n"
				+ "Romeo: /n"
				+ "Yes, Father. /nI don't fear any traps since I love her. Without her love, I'd prefer to die because of a trap than living and suffering.",
				
				"Arriving outside of the castle, Romeo isn¡¯t attracted by the beautiful scene but runs to the castle without any hesitation./n"
				+ "Romeo: /nJuliet, here I am. /n"
				+ "Our love directed me to this place. With its idea and my eyes, I was brave enough to face any risk to find where you are.",
				
				"Romeo is arriving at the castle where Juliet has been held captive and rushes inside, but Priest Laurence stops him at the gate:/n"
				+	"¡°Romeo, wait please Romeo.¡±/n"
				+	"Priest Laurence: /n"
				+	"Romeo, the castle is more dangerous than before so be careful and use your tools wisely!/n"
				+	"Romeo: /n"
				+	"Yes, Father. Nothing can stop me and my love now.",
				
				"Finally, Romeo overcame all difficulties and arrived where Juliet is./n"
				+	"Juliet: /n"
				+	"Oh, Romeo, my love, finally you are here./n "
				+	"I have missed you like crazy and can¡¯t live without you, not even for a moment./n"
				+	"Romeo: /n"
				+	"Juliet, wait for me. I will take you out of here as soon as possible.",
			
				"After escaping from the castle, it's time to test their love./n"
				+	"Romeo:/n "
				+	" Dear, let's leave this place then we will find everlasting happiness./n"
				+	"Juliet:/n "
				+	" I am only happy if I can stay with you.",
				
				"Thinking they have escaped;/n"
				+	" Juliet¡¯s father Capulet opens the last machinery./n"
				+	"Capulet: /n"
				+	"My foe¡¯s son! /n"
				+	"I won¡¯t simply let you take my daughter away./n "
				+	"Come on, here is your grave./n"
				+	"Romeo: /n"
				+	"Juliet, for our love,/n"
				+	"for our happiness in the time coming,/n "
				+	"let's beat this last challenge together./n"
				+	"Juliet: /n"
				+	"Ok, Romeo. My life will be hopeful as long as you stay with me."
	};
}
