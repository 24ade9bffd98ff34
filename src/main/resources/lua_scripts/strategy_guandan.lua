-- Guandan: always two standard decks, and cards change hands (tribute) between the deal and the
-- first play, so the own hand is the one last seen before the first play.
local StrategyGuandan = setmetatable({ name = "guandan" }, { __index = StrategyStandard })

function StrategyGuandan.matches(input)
  local words = { "掼蛋", "惯蛋" }
  return Utils.contains_any(input.game_name, words) or Utils.contains_any(input.game_mode, words)
end

function StrategyGuandan:decks(input)
  return 2
end

function StrategyGuandan:deal_hand(dealt, hand)
  return hand
end
