import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as its users do: a child JVM started in a folder that holds the input files,
// with the answers on its standard input.
public class SUESSATest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   private File model(String xyz, String k, String conc) throws Exception {
      File dir = tmp.newFolder();
      Files.writeString(dir.toPath().resolve("xyz.txt"), xyz);
      Files.writeString(dir.toPath().resolve("k.txt"), k);
      Files.writeString(dir.toPath().resolve("conc.txt"), conc);
      return dir;
   }

   private File closedAB() throws Exception {
      return model("-1,1\n1,-1\n", "1.0\n0.5\n", "100\n50\n");
   }

   private String run(File dir, String answers) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "SUESSA")
            .directory(dir).redirectErrorStream(true).start();
      p.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
      p.getOutputStream().close();
      boolean ended = p.waitFor(30, TimeUnit.SECONDS);
      if (!ended) p.destroyForcibly();
      assertTrue("the run did not end", ended);
      return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
   }

   // The data rows of outputfile.csv, each as its counts, after the header has been checked.
   private int[][] rows(File dir, int species) throws Exception {
      List<String> lines = Files.readAllLines(dir.toPath().resolve("outputfile.csv"));
      StringBuilder header = new StringBuilder("time  ");
      for (int i = 0; i < species; i++) header.append("species").append(i).append("  ");
      assertEquals(header.toString(), lines.get(0));
      int[][] counts = new int[lines.size() - 1][];
      for (int r = 1; r < lines.size(); r++) {
         String[] parts = lines.get(r).split("  ");
         String[] values = parts[1].split(",");
         counts[r - 1] = new int[values.length];
         for (int i = 0; i < values.length; i++) counts[r - 1][i] = Integer.parseInt(values[i]);
      }
      return counts;
   }

   // Each data row's first column, the simulated time.
   private double[] times(File dir) throws Exception {
      List<String> lines = Files.readAllLines(dir.toPath().resolve("outputfile.csv"));
      double[] times = new double[lines.size() - 1];
      for (int r = 1; r < lines.size(); r++) times[r - 1] = Double.parseDouble(lines.get(r).split("  ")[0]);
      return times;
   }

   @Test
   public void writesTheAskedRowsOfAClosedNetwork() throws Exception {
      File dir = closedAB();
      String out = run(dir, "2 2\n0.1\n1000\n1\n10\n");
      assertTrue(out, out.contains(" Total simulation time "));
      int[][] counts = rows(dir, 2);
      assertEquals(10, counts.length);
      for (int[] row : counts) {
         assertTrue(row[0] >= 0 && row[1] >= 0);
         assertEquals(150, row[0] + row[1]);
      }
   }

   @Test
   public void writesARowForEveryStepWhenMoreRowsThanHalfTheStepsAreAsked() throws Exception {
      File dir = closedAB();
      run(dir, "2 2\n0.1\n10\n1\n6\n");
      assertEquals(10, rows(dir, 2).length);
   }

   @Test
   public void printsTheTimesAndWritesNoRowWhenAskedNotTo() throws Exception {
      File dir = closedAB();
      String out = run(dir, "2 2\n0.1\n1000\n0\n");
      assertTrue(out, out.contains(" Search time ") && out.contains(" Update time ")
            && out.contains(" Total simulation time "));
      assertEquals(0, Files.size(dir.toPath().resolve("outputfile.csv")));
   }

   @Test
   public void aMissingInputFileIsReportedByName() throws Exception {
      File dir = closedAB();
      Files.delete(dir.toPath().resolve("k.txt"));
      String out = run(dir, "2 2\n0.1\n1000\n1\n10\n");
      assertTrue(out, out.contains("Error while reading file line by line:k.txt"));
   }

   // 3A -> nothing cannot fire below three molecules of A, so A+B stays 2 and the run never
   // runs out of reactions.
   @Test
   public void aReactionTakingThreeMoleculesNeverFiresWithTwo() throws Exception {
      File dir = model("-3,-1,1\n0,1,-1\n", "1.0\n1.0\n1.0\n", "2\n0\n");
      run(dir, "2 3\n0.1\n1000\n1\n10\n");
      for (int[] row : rows(dir, 2)) assertEquals(2, row[0] + row[1]);
   }

   // With fluctuation 0 the bounds are exact, so every first candidate is accepted. A->B from
   // A=1000 over 500 steps takes about 1/1000+...+1/501 = ln 2 in time, give or take 0.03.
   @Test
   public void aStepAcceptedOnItsFirstCandidateStillTakesTime() throws Exception {
      File dir = model("-1\n1\n", "1.0\n", "1000\n0\n");
      run(dir, "2 1\n0\n500\n1\n1\n");
      double time = times(dir)[0];
      assertTrue("time " + time, time > 0.55 && time < 0.85);
   }

   // A+B -> C is assigned to A, and D -> B fills B from 0. A never leaves its window, so A+B -> C
   // can fire only if B's new windows also rebuild the bounds of the reactions that take B.
   @Test
   public void aReactionFollowsTheWindowOfEachSpeciesItTakes() throws Exception {
      File dir = model("-1,0\n-1,1\n1,0\n0,-1\n", "1.0\n1.0\n", "1000\n0\n0\n1000\n");
      run(dir, "4 2\n0.1\n100\n1\n1\n");
      int[] row = rows(dir, 4)[0];
      assertTrue("C " + row[2], row[2] > 0);
      assertEquals(1000, row[0] + row[2]);
   }

   // 2A -> B from A=5 leaves one A after two steps, which no reaction can take.
   @Test
   public void theRunStopsWhenNoReactionCanFire() throws Exception {
      File dir = model("-2\n1\n", "1.0\n", "5\n0\n");
      String out = run(dir, "2 1\n0.1\n10\n1\n10\n");
      assertTrue(out, out.contains(" Total simulation time "));
      int[][] counts = rows(dir, 2);
      assertEquals(2, counts.length);
      assertArrayEquals(new int[] {1, 2}, counts[1]);
   }

   @Test
   public void slowUpdateGivesTheWindowsItsCommentsName() {
      InputStream in = System.in;
      SUESSA obj;
      try {
         System.setIn(new ByteArrayInputStream("1 0\n".getBytes(StandardCharsets.UTF_8)));
         obj = new SUESSA();
      } finally {
         System.setIn(in);
      }
      obj.fluc = 0.1;
      int[][] cases = {{0, 0, 0}, {2, 0, 6}, {10, 6, 14}, {100, 90, 110}};
      for (int[] c : cases) {
         obj.conc[0] = c[0];
         obj.slow_update(0);
         assertEquals("low bound of " + c[0], c[1], obj.conc_L[0]);
         assertEquals("high bound of " + c[0], c[2], obj.conc_H[0]);
      }
   }
}
